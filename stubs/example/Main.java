// Stand-in for a packaged program: the build packs it into lib/example.gfp, and GloboFleetStarter
// starts it with -DmainClass=example.Main.
package example;

public class Main {
    public static void main(String[] args) throws Exception {
        System.out.println(Greeter.greet(args));
    }

    public static void secondaryMain(String[] args) {
        System.out.println("secondaryMain: " + String.join(" ", args));
    }
}
