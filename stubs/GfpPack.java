// Stand-in for the maker's packaging tool, which can't be had. It packs every file under DIR,
// named by its path relative to DIR with '/' separators, into OUT.gfp in the layout that
// GloboFleetStarter reads (see README.md). The bytes are written plain, as the stand-in for the
// native library passes them through.
// Usage: java stubs/GfpPack.java OUT.gfp DIR

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class GfpPack {
    public static void main(String[] args) throws IOException {
        Path dir = Paths.get(args[1]);
        List<Path> files;
        try (Stream<Path> walk = Files.walk(dir)) {
            files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        try (DataOutputStream out = new DataOutputStream(
                new BufferedOutputStream(new FileOutputStream(args[0])))) {
            out.writeInt(files.size());
            for (Path file : files) {
                String name = dir.relativize(file).toString().replace(File.separator, "/");
                byte[] nameBytes = name.getBytes(StandardCharsets.ISO_8859_1);
                out.writeShort(nameBytes.length);
                out.write(nameBytes);
                out.writeInt((int) Files.size(file));
            }
            for (Path file : files) {
                Files.copy(file, out);
            }
        }
    }
}
