/*
 * Starts an application whose classes are stored in packed .gfp files in the working directory or
 * its lib folder. On first use the singleton loads a native library with an OS-specific name. It
 * then reads each package's header, passing every field through a native method before parsing it,
 * and records each entry's file, data offset and length in a shared static map keyed by entry
 * name. main loads the class named by the mainClass system property through this loader and
 * invokes its static main. Classes and resources that Class.forName can't supply are read from the
 * mapped entries and passed through two native methods before use.
 */
package de.eldanex.globofleet.starter;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public class GloboFleetStarter extends ClassLoader {
    private static String libraryBaseName = "globofleet3";
    private static final String userDirKey = "user.dir";
    private static final String windowsLibSuffix = ".dll";
    private static final String unixLibSuffix = ".so";
    private static final String mainClassKey = "mainClass";
    private static final String mainMethodName = "main";
    private static final String secondaryMethodName = "secondaryMain";
    private static final String libDirName = "lib";
    private static final String packageSuffix = ".gfp";
    private static final String charsetName = "ISO-8859-1";
    private static final String dot = ".";
    private static final String slash = "/";
    private static final String classSuffix = ".class";
    private static final String osNameKey = "os.name";
    private static final String windowsOsName = "windows";
    private static final String linuxOsName = "linux";
    private static final Object invokeTarget = null;
    private static final int byteMask = 255;
    private static final int zero = 0;
    private static final int shortLength = 2;
    private static final int intLength = 4;
    private static final int shift8 = 8;
    private static final int shift16 = 16;
    private static final int shift24 = 24;

    static {
        // Picks the library suffix once, when the class is initialised: an os.name starting with
        // "windows" in any case gives globofleet3.dll, and every other OS gives globofleet3.so.
        if (System.getProperty(osNameKey).toLowerCase().startsWith(windowsOsName)) {
            libraryBaseName += windowsLibSuffix;
        } else {
            libraryBaseName += unixLibSuffix;
        }
    }

    /**
     * Shared by all instances. It maps entry names such as de/x/Main.class to where they are
     * stored, and a later package or header entry with the same name replaces an earlier one.
     */
    private static HashMap<String, GloboFleetStarter.PackedEntry> entries = new HashMap<String, GloboFleetStarter.PackedEntry>();
    private static GloboFleetStarter instance = null;
    private static Class<?> loadedMainClass;

    public static void main(String[] args) {
        try {
            // get() indexes every package before the lookup. invokeTarget is null, so the target
            // main must be static, and any failure, including a missing method, is printed and not
            // rethrown.
            loadedMainClass = GloboFleetStarter.get().loadClass(System.getProperty(mainClassKey));
            loadedMainClass.getMethod(mainMethodName, new Class[]{String[].class})
                    .invoke(invokeTarget, new Object[]{args});
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void secondaryMain(String[] args) {
        try {
            // Relies on main having set loadedMainClass first; if called earlier, the resulting
            // NullPointerException is caught and printed.
            loadedMainClass.getMethod(secondaryMethodName, new Class[]{String[].class})
                    .invoke(invokeTarget, new Object[]{args});
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Being synchronized, concurrent first calls build only one instance. Instances made directly
     * through the constructors still fill the same static map.
     */
    public static synchronized GloboFleetStarter get() {
        if (GloboFleetStarter.instance == null) {
            GloboFleetStarter.instance = new GloboFleetStarter();
        }
        return GloboFleetStarter.instance;
    }

    public GloboFleetStarter() {
        super();
        initialize();
    }

    public GloboFleetStarter(ClassLoader parent) {
        super(parent);
        initialize();
    }

    private void initialize() {
        // Looks for the library in user.dir/lib first, then directly in user.dir.
        File libFile = new File(System.getProperty(userDirKey)
                + File.separator + libDirName + File.separator + libraryBaseName);
        if (!libFile.exists()) {
            libFile = new File(System.getProperty(userDirKey)
                    + File.separator + libraryBaseName);
        }
        // The library has to be loaded before the header loop below, since every field read there
        // goes through one of its methods.
        Runtime.getRuntime().load(libFile.getPath());
        File libDir = new File(System.getProperty(userDirKey)
                + File.separator + libDirName);
        if (!libDir.exists()) {
            libDir = new File(System.getProperty(userDirKey));
        }
        File[] files = libDir
                .listFiles();
        for (int fileIndex = 0; fileIndex < files.length; ++fileIndex) {
            try {
                if (files[fileIndex].isFile() &&
                        files[fileIndex].getPath().endsWith(packageSuffix)) {
                    // Counts the header bytes read so far; after the loop it is where the first
                    // entry's data begins.
                    long offset = zero;
                    // Keeps every entry in header order, repeated names included, so each entry's
                    // data offset can be worked out after the whole header is read.
                    ArrayList<GloboFleetStarter.PackedEntry> named = new
                            ArrayList<GloboFleetStarter.PackedEntry>();
                    FileInputStream in = new FileInputStream(files[fileIndex]);
                    byte[] buf = new byte[intLength];
                    // Header fields are read one at a time, and each is passed through the native
                    // method before being parsed as big-endian.
                    in.read(buf);
                    buf = this.A1kPAqaifA1r4iIeTWgg221u2eeUBF0X(buf, buf.length);
                    long entryCount = GloboFleetStarter.readUnsignedInt(buf, zero);
                    offset += intLength;
                    for (int entryIndex = 0; entryIndex < entryCount; ++entryIndex) {
                        buf = new byte[shortLength];
                        in.read(buf);
                        buf = this.A1kPAqaifA1r4iIeTWgg221u2eeUBF0X(buf, buf.length);
                        int nameLength = GloboFleetStarter.readUnsignedShort(buf, zero);
                        offset += shortLength;
                        // A zero-length name uses up only its two length bytes: no data length is
                        // read and no entry is created.
                        if (nameLength > zero) {
                            buf = new byte[nameLength];
                            in.read(buf);
                            buf = this.A1kPAqaifA1r4iIeTWgg221u2eeUBF0X(buf, buf.length);
                            String entryName = new String(buf, charsetName);
                            offset += nameLength;
                            buf = new byte[intLength];
                            in.read(buf);
                            buf = this.A1kPAqaifA1r4iIeTWgg221u2eeUBF0X(buf, buf.length);
                            long entryLen = GloboFleetStarter.readUnsignedInt(buf, zero);
                            offset += intLength;
                            // Offset zero is a placeholder until the whole header has been read.
                            PackedEntry entry = new PackedEntry(files[fileIndex], entryLen, zero);
                            GloboFleetStarter.entries.put(entryName, entry);
                            named.add(entry);
                        }
                    }
                    // Entry data follows the header in the same order as the names
                    // Offsets are running sums. With data starting at 52 and lengths 100 and 40,
                    // the entries start at 52 and 152.
                    for (GloboFleetStarter.PackedEntry current : named) {
                        current.offset = offset;
                        offset += current.length;
                    }
                    in.close();
                }
            } catch (Exception e) {
                // A failure in one package is printed and the loop moves on to the next file,
                // keeping any entries already added.
                e.printStackTrace();
            }
        }
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        Class<?> clazz = null;
        try {
            // Class.forName goes through this class's own defining loader, so classes visible
            // there are never defined here; any failure falls through to the packed entries.
            clazz = Class.forName(name);
            if (clazz != null) {
                return clazz;
            }
        } catch (Exception ex) {
        }
        try {
            // For example, de.x.Main becomes de/x/Main.class, the key format the map uses.
            String resourceName = name.replace(dot, slash) + classSuffix;
            // An unknown name gives an empty array, not null, and is reported as not found.
            byte[] bytes = readEntryBytes(resourceName);
            if (bytes.length == zero) {
                throw new ClassNotFoundException(name);
            }
            // Any other exception is printed, and the value of clazz at that point is returned.
            clazz = defineClass(name, bytes, zero, bytes.length);
            resolveClass(clazz);
        } catch (ClassNotFoundException ex) {
            throw ex;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return clazz;
    }

    private byte[] readEntryBytes(String resourceName) {
        try {
            GloboFleetStarter.PackedEntry entry = GloboFleetStarter.entries.get(resourceName);
            if (entry == null) {
                return new byte[0];
            }
            InputStream input = new BufferedInputStream(new FileInputStream(entry.file));
            // Skips to the absolute data offset worked out in initialize; the file is reopened on
            // every call.
            input.skip(entry.offset);
            // The cast only keeps lengths up to Integer.MAX_VALUE intact.
            byte[] data = new byte[(int) entry.length];
            input.read(data);
            // Entry data goes through SqewGF69rWoqPcpcan6IjiR9tOQRJKTN and then
            // A1kPAqaifA1r4iIeTWgg221u2eeUBF0X, each given the array's length; header fields only
            // use the latter.
            data = this.SqewGF69rWoqPcpcan6IjiR9tOQRJKTN(data, data.length);
            data = this.A1kPAqaifA1r4iIeTWgg221u2eeUBF0X(data, data.length);
            input.close();
            return data;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new byte[0]; // Fallback: leerer Stream
    }

    private static int readUnsignedShort(byte[] bytes, int offset) {
        int value = zero;
        // Big-endian, so bytes 0x01 0x2C give 256 + 44 = 300.
        value += (bytes[offset] & byteMask) << shift8;
        value += bytes[offset + 1] & byteMask;
        if (value < zero) {
            value = zero;
        }
        return value;
    }

    private static long readUnsignedInt(byte[] bytes, int offset) {
        long value = zero;
        // Built in a long so that a first byte of 0x80 or more stays positive: 0x00 0x00 0x01 0x00
        // gives 256, and four 0xFF bytes give 4294967295.
        value += ((long) bytes[offset] & byteMask) << shift24;
        value += ((long) bytes[offset + 1] & byteMask) << shift16;
        value += ((long) bytes[offset + 2] & byteMask) << shift8;
        value += ((long) bytes[offset + 3] & byteMask) << zero;
        return value;
    }

    @Override
    public Class<?> loadClass(String name) throws ClassNotFoundException {
        // Returns a class this loader has already defined. Otherwise it goes straight to
        // findClass, which does its own Class.forName step instead of asking a parent loader
        // first.
        Class<?> clazz = findLoadedClass(name);
        if (clazz == null) {
            clazz = this.findClass(name);
        }
        return clazz;
    }

    @Override
    public URL getResource(String name) {
        // Packed entries have no URL, so every lookup returns null.
        return null;
    }

    @Override
    public InputStream getResourceAsStream(String name) {
        // Unknown or unreadable names give an empty stream, because readEntryBytes returns an
        // empty array rather than null.
        final byte[] bytes = readEntryBytes(name);
        if (bytes != null) {
            return new ByteArrayInputStream(bytes);
        }
        return null;
    }

    /**
     * Implemented in the library loaded by initialize, and called on every header field and on
     * each entry's data.
     */
    private native byte[] A1kPAqaifA1r4iIeTWgg221u2eeUBF0X(byte[] data, int length);

    private native byte[] SqewGF69rWoqPcpcan6IjiR9tOQRJKTN(byte[] data, int length);

    /**
     * Public native methods from the same library; they can only be called once an instance has
     * loaded it.
     */
    public native int xJyoIecrM8mxiZvsOOIcjpPRhFCKHW7h();

    public native int rTWRYtG44VEhOhEmaA33cMtDwoJvztul(byte[] data, int length);

    public native int YbZoNJWRm3CVDOizr8EG8l49tJ70Earg(String value);

    public native long ICmbDlaLYyvdjPvnXbOWVKGPEpAKqbCy();

    public native byte[] HqjDeoDQSoPPcxCf8MQPNiATvgPLFPyf();

    private static class PackedEntry {
        private File file;
        /**
         * Absolute position of the entry's data within file, set once the whole header has been
         * read.
         */
        private long offset;
        /**
         * Number of stored data bytes, as given in the header.
         */
        private long length;

        public PackedEntry(File file, long length, long offset) {
            this.file = file;
            this.length = length;
            this.offset = offset;
        }
    }
}
