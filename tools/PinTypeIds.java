/*
 * Build step, run by Maven after aapt: aapt always gives the attr type the type id 0x01, but R.java
 * starts with drawable at 0x01 and this app has no attrs. res/values/public.xml therefore pins each
 * resource one type above its R.java id, and this program drops the empty attr type from the
 * resource table in the given package and moves every type, and every reference to this package
 * in the table and in the compiled XML files, down by one. Usage: java tools/PinTypeIds.java APK
 */
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class PinTypeIds {

  public static void main(String[] args) throws Exception {
    Path apk = Path.of(args[0]);
    List<ZipEntry> entries = new ArrayList<>();
    List<byte[]> data = new ArrayList<>();
    try (ZipFile zip = new ZipFile(apk.toFile())) {
      for (ZipEntry e : java.util.Collections.list(zip.entries())) {
        byte[] b = zip.getInputStream(e).readAllBytes();
        if (e.getName().equals("resources.arsc")) b = table(b);
        else if (e.getName().equals("AndroidManifest.xml") || e.getName().startsWith("res/xml/")) xml(b);
        entries.add(e);
        data.add(b);
      }
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(out)) {
      for (int i = 0; i < entries.size(); i++) {
        byte[] b = data.get(i);
        ZipEntry e = new ZipEntry(entries.get(i).getName());
        e.setMethod(entries.get(i).getMethod());
        if (e.getMethod() == ZipEntry.STORED) {
          CRC32 crc = new CRC32();
          crc.update(b);
          e.setSize(b.length);
          e.setCompressedSize(b.length);
          e.setCrc(crc.getValue());
        }
        zip.putNextEntry(e);
        zip.write(b);
        zip.closeEntry();
      }
    }
    Files.write(apk, out.toByteArray());
  }

  private static ByteBuffer le(byte[] b) {
    return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
  }

  /** Moves a reference to this package's type t down to type t - 1. */
  private static void value(ByteBuffer b, int at) {
    int type = b.get(at + 3) & 0xff, data = b.getInt(at + 4);
    if ((type == 1 || type == 2 || type == 7 || type == 8) && data >>> 24 == 0x7f) {
      b.putInt(at + 4, data - 0x10000);
    }
  }

  private static byte[] table(byte[] in) {
    ByteBuffer b = le(in);
    int pkg = b.getShort(2);
    pkg += b.getInt(pkg + 4); // skips the global string pool to the package chunk
    if (b.getInt(pkg + 8) != 0x7f) throw new IllegalStateException("no app package");
    int types = pkg + b.getInt(pkg + 268);
    int pkgEnd = pkg + b.getInt(pkg + 4);
    // The attr type spec: first chunk after the two string pools, with no entries.
    int keys = pkg + b.getInt(pkg + 276);
    int spec = keys + b.getInt(keys + 4);
    if (b.getShort(spec) != 0x202 || b.get(spec + 8) != 1 || b.getInt(spec + 12) != 0) {
      throw new IllegalStateException("attr type is not empty");
    }
    for (int c = spec + b.getInt(spec + 4); c < pkgEnd; c += b.getInt(c + 4)) {
      b.put(c + 8, (byte) (b.get(c + 8) - 1));
      if (b.getShort(c) != 0x201) continue;
      int count = b.getInt(c + 12), start = c + b.getInt(c + 16);
      for (int i = 0; i < count; i++) {
        int off = b.getInt(c + b.getShort(c + 2) + 4 * i);
        if (off == -1) continue;
        int e = start + off;
        if ((b.getShort(e + 2) & 1) == 0) { value(b, e + 8); continue; }
        int parent = b.getInt(e + 8);
        if (parent >>> 24 == 0x7f) b.putInt(e + 8, parent - 0x10000);
        for (int m = 0, n = b.getInt(e + 12); m < n; m++) {
          int name = b.getInt(e + 16 + 12 * m);
          if (name >>> 24 == 0x7f) b.putInt(e + 16 + 12 * m, name - 0x10000);
          value(b, e + 20 + 12 * m);
        }
      }
    }
    // The type string pool loses its first offset ("attr"); the strings themselves stay.
    int strings = b.getInt(types + 8);
    b.putInt(types + 4, b.getInt(types + 4) - 4);
    b.putInt(types + 8, strings - 1);
    b.putInt(types + 20, b.getInt(types + 20) - 4);
    b.putInt(pkg + 272, b.getInt(pkg + 272) - 1);
    b.putInt(pkg + 276, b.getInt(pkg + 276) - 4);
    b.putInt(pkg + 4, b.getInt(pkg + 4) - 20);
    b.putInt(4, in.length - 20);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    int drop = types + 28;
    out.write(in, 0, drop);
    out.write(in, drop + 4, spec - drop - 4);
    out.write(in, spec + 16, in.length - spec - 16);
    return out.toByteArray();
  }

  private static void xml(byte[] in) {
    ByteBuffer b = le(in);
    for (int c = b.getShort(2); c < in.length; c += b.getInt(c + 4)) {
      if (b.getShort(c) != 0x102) continue;
      int first = c + 16 + b.getShort(c + 24), size = b.getShort(c + 26);
      for (int i = 0, n = b.getShort(c + 28); i < n; i++) value(b, first + size * i + 12);
    }
  }
}
