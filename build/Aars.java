import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/** Unpacks AARs onto the class paths, links resources with aapt2, writes library R classes and Robolectric's test_config.
 *  args: mainAarList testAarList manifest resDir genDir */
public class Aars {
  static Path T = Paths.get("target"), A = T.resolve("aapt");

  public static void main(String[] a) throws Exception {
    List<String> main = list(a[0]), test = list(a[1]);
    test.removeAll(main);
    Path man = Paths.get(a[2]).toAbsolutePath(), gen = Paths.get(a[4]);
    Files.createDirectories(A);
    for (String t : test) unpack(t, T.resolve("test-classes"), null);
    List<String> link = new ArrayList<>(List.of("aapt2", "link", "-I", "/usr/share/android-framework-res/framework-res.apk",
        "-I", sup().toString(), "--manifest", man.toString(), "--auto-add-overlay", "--stable-ids", ids().toString(),
        "-o", A.resolve("resources.ap_").toString(), "--output-text-symbols", A.resolve("R.txt").toString()));
    Map<String, List<String>> libR = new TreeMap<>();
    Collections.reverse(main);
    for (String m : main) {
      Path res = A.resolve(Paths.get(m).getFileName().toString().replace(".aar", ""));
      String[] rtxt = unpack(m, T.resolve("classes"), res);
      if (rtxt[1] != null) libR.computeIfAbsent(rtxt[0], k -> new ArrayList<>()).addAll(List.of(rtxt[1].split("\n")));
      if (Files.isDirectory(res.resolve("res"))) link.addAll(List.of("-R", compile(res.resolve("res"), res + ".zip")));
    }
    if (Files.isDirectory(Paths.get(a[3]))) link.addAll(List.of("-R", compile(Paths.get(a[3]), A.resolve("app.zip").toString())));
    run(link);
    Map<String, String> val = new HashMap<>();
    for (String l : Files.readAllLines(A.resolve("R.txt"))) { String[] f = l.split(" ", 4); val.put(f[1] + " " + f[2], l); }
    for (var e : libR.entrySet()) {
      Map<String, StringBuilder> cls = new TreeMap<>();
      for (String l : e.getValue()) {
        String[] f = l.split(" ", 4);
        if (f.length < 4) continue;
        String[] v = val.getOrDefault(f[1] + " " + f[2], l).split(" ", 4);
        cls.computeIfAbsent(f[1], k -> new StringBuilder()).append("public static ").append(v[0]).append(' ').append(v[2]).append(" = ")
            .append(v[0].equals("int") ? v[3] : "new int[]" + v[3]).append(";\n");
      }
      StringBuilder s = new StringBuilder("package " + e.getKey() + ";\npublic final class R {\n");
      cls.forEach((k, b) -> s.append("public static final class ").append(k).append(" {\n").append(b).append("}\n"));
      Path f = gen.resolve(e.getKey().replace('.', '/')).resolve("R.java");
      Files.createDirectories(f.getParent());
      Files.writeString(f, s.append("}\n"));
    }
    Path cfg = T.resolve("test-classes/com/android/tools/test_config.properties");
    Files.createDirectories(cfg.getParent());
    Files.writeString(cfg, "android_resource_apk=" + A.resolve("resources.ap_").toAbsolutePath() + "\nandroid_merged_manifest=" + man
        + "\nandroid_custom_package=com.welvatec.lematrix\n");
  }

  static List<String> list(String f) throws IOException {
    String s = Files.exists(Paths.get(f)) ? Files.readString(Paths.get(f)).trim() : "";
    return s.isEmpty() ? new ArrayList<>() : new ArrayList<>(List.of(s.split(File.pathSeparator)));
  }

  /** Extracts classes.jar and libs/*.jar into out, res/ into resDir/res; returns {package, R.txt}. */
  static String[] unpack(String aar, Path out, Path resDir) throws IOException {
    String[] r = new String[2];
    try (ZipFile z = new ZipFile(aar)) {
      for (ZipEntry e : Collections.list(z.entries())) {
        String n = e.getName();
        if (n.equals("classes.jar") || n.startsWith("libs/") && n.endsWith(".jar")) unzip(new ZipInputStream(z.getInputStream(e)), out);
        else if (resDir == null || e.isDirectory()) continue;
        else if (n.equals("R.txt")) r[1] = new String(z.getInputStream(e).readAllBytes());
        else if (n.equals("AndroidManifest.xml")) {
          Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(z.getInputStream(e).readAllBytes()));
          if (m.find()) r[0] = m.group(1);
        } else if (n.startsWith("res/")) copy(z.getInputStream(e), resDir.resolve(n));
      }
    }
    if (r[1] != null && r[1].isBlank()) r[1] = null;
    return r;
  }

  static void unzip(ZipInputStream in, Path out) throws IOException {
    for (ZipEntry e; (e = in.getNextEntry()) != null; )
      if (!e.isDirectory() && !e.getName().endsWith("module-info.class")) copy(in, out.resolve(e.getName()));
  }

  static void copy(InputStream in, Path p) throws IOException {
    Files.createDirectories(p.getParent());
    Files.copy(in, p, StandardCopyOption.REPLACE_EXISTING);
  }

  static String compile(Path dir, String zip) throws Exception {
    run(List.of("aapt2", "compile", "--dir", dir.toString(), "-o", zip));
    return zip;
  }

  /** The android:localeConfig attribute (API 33), missing from Debian's API 29 framework-res, as its own package. */
  static Path sup() throws Exception {
    Path d = A.resolve("sup"), apk = A.resolve("sup.apk");
    Files.createDirectories(d.resolve("res/values"));
    Files.writeString(d.resolve("res/values/a.xml"), "<resources><attr name=\"localeConfig\" format=\"reference\"/>"
        + "<public type=\"attr\" name=\"localeConfig\" id=\"0x0101065b\"/></resources>");
    Files.writeString(d.resolve("m.xml"), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"android\"/>");
    run(List.of("aapt2", "link", "-x", "--manifest", d.resolve("m.xml").toString(), compile(d.resolve("res"), d + ".zip"),
        "-o", apk.toString()));
    return apk;
  }

  /** Stable ids from the hand-written R.java, so linked ids keep its values. */
  static Path ids() throws IOException {
    StringBuilder s = new StringBuilder();
    String type = null;
    Pattern c = Pattern.compile("class (\\w+) \\{"), f = Pattern.compile("static int (\\w+) = (0x\\w+);");
    for (String l : Files.readAllLines(Paths.get("src/main/java/com/welvatec/lematrix/R.java"))) {
      Matcher m = c.matcher(l), n = f.matcher(l);
      if (m.find()) type = m.group(1);
      else if (n.find()) s.append("com.welvatec.lematrix:").append(type).append('/')
          .append(type.equals("style") ? n.group(1).replace('_', '.') : n.group(1)).append(" = ").append(n.group(2)).append('\n');
    }
    Path p = A.resolve("ids.txt");
    Files.writeString(p, s);
    return p;
  }

  static void run(List<String> cmd) throws Exception {
    Process p = new ProcessBuilder(cmd).inheritIO().start();
    if (p.waitFor() != 0) throw new RuntimeException("failed: " + String.join(" ", cmd));
  }
}
