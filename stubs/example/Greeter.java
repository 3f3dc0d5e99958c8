// Part of the stand-in packaged program: a second packaged class that reads the packaged text.
package example;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

class Greeter {
    static String greet(String[] args) throws Exception {
        try (InputStream in = Greeter.class.getResourceAsStream("greeting.txt")) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
            return text + " " + String.join(" ", args);
        }
    }
}
