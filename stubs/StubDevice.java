// Stand-in LAN display device (7200H-like matrix) for runs and tests of the app; NOT the real device.
// Run: java stubs/StubDevice.java [address] [mxa]   (default 127.0.0.2; binds only that address, never the wildcard)
// HTTP 80; matrix text on TCP 5000, UDP 5000/6000/4000; by default a current matrix (UDP 8600/8627 JSON, 26214
// splice netset), started as "mxa" an older MXA that answers only SEARCHMX on UDP 50080 instead.
// A netset binds the new address, acks from the old, then closes the old; UC_NETSET moves at once too, its token
// pending until UC_NETSET_CONFIRM arrives (at the new address).
package stubs;

import com.sun.net.httpserver.*;
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.util.*;
import java.util.List;
import java.util.concurrent.*;
import java.util.regex.*;
import javax.imageio.ImageIO;
import static java.nio.charset.StandardCharsets.*;

public class StubDevice {
  public static final String MAC = "AA:BB:CC:00:11:22", TYPE = "7200H", VER = "1.0.3";
  public static final int N = 8; // inputs = outputs
  public volatile String ip, mask = "255.255.255.0", gw, name = "Stub 7200H", lastCommand, pendingToken, confirmedToken;
  public volatile boolean refuseRename, mxa;
  public final Map<Integer, Integer> routes = new ConcurrentSkipListMap<>(); // out -> in
  public final Map<Integer, Map<Integer, Integer>> scenes = new ConcurrentHashMap<>();
  volatile List<AutoCloseable> net = List.of();

  public static void main(String[] a) throws Exception {
    System.out.println("StubDevice at " + start(a.length > 0 ? a[0] : "127.0.0.2", a.length > 1 && a[1].equals("mxa")).ip);
    Thread.currentThread().join();
  }

  public static StubDevice start(String addr) throws IOException { return start(addr, false); }

  public static StubDevice start(String addr, boolean mxa) throws IOException {
    StubDevice d = new StubDevice(); d.mxa = mxa;
    for (int o = 1; o <= N; o++) d.routes.put(o, o);
    d.ip = addr; d.gw = addr.replaceAll("\\d+$", "1"); d.net = d.open(addr);
    return d;
  }

  public synchronized void close() { shut(net); net = List.of(); }

  List<AutoCloseable> open(String a) throws IOException {
    List<AutoCloseable> l = new CopyOnWriteArrayList<>();
    try {
      InetAddress ia = InetAddress.getByName(a);
      HttpServer h = HttpServer.create(new InetSocketAddress(ia, 80), 0);
      h.createContext("/", this::http); h.start(); l.add(() -> h.stop(0));
      ServerSocket ss = new ServerSocket(); ss.setReuseAddress(true); ss.bind(new InetSocketAddress(ia, 5000)); l.add(ss);
      Thread t = bg(() -> { while (!ss.isClosed()) try { Socket c = ss.accept(); l.add(c); bg(() -> tcp(c)); } catch (IOException e) {} });
      l.add(t::join); // a closed ServerSocket frees its port only once the blocked accept has returned
      for (int p : new int[]{8600, 8627, 26214, 50080, 5000, 6000, 4000}) {
        DatagramSocket s = new DatagramSocket(null); s.setReuseAddress(true); s.bind(new InetSocketAddress(ia, p)); l.add(s);
        bg(() -> loop(s, p));
      }
    } catch (IOException e) { shut(l); throw e; }
    return l;
  }

  static void shut(List<AutoCloseable> l) { for (AutoCloseable c : l) try { c.close(); } catch (Exception e) {} }

  static Thread bg(Runnable r) { Thread t = new Thread(r, "stub"); t.setDaemon(true); t.start(); return t; }

  void tcp(Socket c) {
    try (c) {
      InputStream in = c.getInputStream(); byte[] b = new byte[4096];
      for (int n; (n = in.read(b)) > 0; ) c.getOutputStream().write(matrix(Arrays.copyOf(b, n)));
    } catch (IOException e) {}
  }

  void loop(DatagramSocket s, int p) {
    byte[] b = new byte[4096];
    while (!s.isClosed()) try {
      DatagramPacket pk = new DatagramPacket(b, b.length); s.receive(pk);
      String[] mv = new String[3];
      List<byte[]> out = udp(p, Arrays.copyOf(b, pk.getLength()), mv);
      List<AutoCloseable> old = mv[0] == null ? null : move(mv);
      for (byte[] r : out) if (r.length > 0) s.send(new DatagramPacket(r, r.length, pk.getSocketAddress()));
      if (old != null) shut(old);
    } catch (Exception e) {}
  }

  /** Binds the new address; returns the old bindings (closed after the ack) or null. */
  synchronized List<AutoCloseable> move(String[] mv) {
    if (mv[1] != null) mask = mv[1];
    if (mv[2] != null) gw = mv[2];
    if (mv[0].equals(ip) || net.isEmpty()) return null;
    try { List<AutoCloseable> old = net; net = open(mv[0]); ip = mv[0]; return old; }
    catch (IOException e) { System.err.println("StubDevice stays: " + e); return null; }
  }

  List<byte[]> udp(int p, byte[] d, String[] mv) throws IOException {
    if (p == 5000 || p == 6000 || p == 4000) return List.of(matrix(d));
    String t = new String(d, UTF_8).trim();
    if (mxa != (p == 50080)) return List.of();
    if (p == 50080) {
      if (!t.equals("SEARCHMX;")) return List.of();
      ByteArrayOutputStream o = new ByteArrayOutputStream(); StringJoiner j = new StringJoiner(",", "<instatus ", ">");
      for (int i = 1; i <= N; i++) j.add("" + routes.getOrDefault(i, 0));
      o.write(new byte[]{'M', 'X', 'A', 1}); o.write(InetAddress.getByName(ip).getAddress()); o.write(j.toString().getBytes(UTF_8));
      return List.of(o.toByteArray());
    }
    if (p == 26214) { // <netset,m1..m6,ip1..4,m1..m6,mask1..4,gw1..4,5000>, MAC bytes in decimal
      String[] f = t.replaceAll("^<|>$", "").split(",");
      if (f.length != 26 || !f[0].equals("netset")) return List.of();
      StringJoiner m = new StringJoiner(":"); for (int i = 1; i <= 6; i++) m.add(String.format("%02X", Integer.parseInt(f[i].trim())));
      if (!MAC.equals(m.toString())) return out("netset err MAC:" + m);
      mv[0] = String.join(".", Arrays.copyOfRange(f, 7, 11));
      mv[1] = String.join(".", Arrays.copyOfRange(f, 17, 21)); mv[2] = String.join(".", Arrays.copyOfRange(f, 21, 25));
      return out("netset ok IP:" + mv[0]);
    }
    Map<String, String> j = new HashMap<>(); Matcher x = KV.matcher(t);
    while (x.find()) j.put(unq(x.group(1)), x.group(2) != null ? unq(x.group(2)) : x.group(3));
    String mac = j.getOrDefault("mac", ""), tok = j.getOrDefault("token", "");
    boolean me = MAC.equalsIgnoreCase(mac);
    String n = j.get("name"), k = p == 8600 ? "cmd" : "type", ack = j.get(k) + (p == 8600 ? "_ack" : "_ACK");
    int c = !me || n == null || n.isBlank() ? 1 : refuseRename ? 2 : 0;
    switch (String.valueOf(j.get(k))) {
      case "search":
        return out(obj("cmd", "devinfo", "name", name, "type", TYPE, "ver", VER, "mac", MAC),
            obj("cmd", "netinfo", "mac", MAC, "ip", ip, "mask", mask, "gw", gw));
      case "netset", "UC_NETSET":
        if (me) { mv[0] = j.get("ip"); mv[1] = j.get("mask"); mv[2] = j.get("gw"); if (p == 8627) pendingToken = tok; }
        return out(p == 8600 ? obj(k, ack, "mac", mac, "code", me ? 0 : 1) : obj(k, ack, "mac", mac, "token", tok, "code", me ? 0 : 1));
      case "UC_NETSET_CONFIRM":
        if (me && tok.equals(pendingToken)) { confirmedToken = tok; pendingToken = null; }
        return List.of();
      case "rename", "UC_RENAME": if (c == 0) name = n; return out(obj(k, ack, "mac", mac, "code", c));
      default: return List.of();
    }
  }

  static List<byte[]> out(String... s) { List<byte[]> l = new ArrayList<>(); for (String x : s) l.add(x.getBytes(UTF_8)); return l; }

  static final Pattern KV = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^,}\\s]+))"),
    SCENE = Pattern.compile("(?i)(recall|save|clear)(\\d+)"), ALL = Pattern.compile("(?i)all([VBX]?)([$#])"),
    SW = Pattern.compile("(?i)(\\d+)(?:([VBX])(all|\\d+(?:[,&]\\d+)*)|(all))");

  static String unq(String s) { // u-escapes, else the escaped char
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == '\\' && (c = s.charAt(++i)) == 'u') { c = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16); i += 4; }
      b.append(c);
    }
    return b.toString();
  }

  static String obj(Object... kv) {
    StringJoiner j = new StringJoiner(",", "{", "}");
    for (int i = 0; i < kv.length; i += 2) j.add(q(kv[i]) + ":" + (kv[i + 1] instanceof String ? q(kv[i + 1]) : kv[i + 1]));
    return j.toString();
  }

  static String q(Object o) {
    StringBuilder b = new StringBuilder("\"");
    for (char c : String.valueOf(o).toCharArray()) (c == '"' || c == '\\' ? b.append('\\') : b).append(c);
    return b.append('"').toString();
  }

  /** A line back per command ('.'-terminated, several per frame allowed); a non-ASCII frame gets "HEX:..". */
  byte[] matrix(byte[] d) {
    StringBuilder r = new StringBuilder();
    for (byte x : d) if ((x < 0x20 || x > 0x7e) && x != '\r' && x != '\n' && x != '\t') {
      for (byte y : d) r.append(String.format("%02X", y));
      lastCommand = r.toString(); return ("HEX:" + r + "\r\n").getBytes(ISO_8859_1);
    }
    String t = new String(d, ISO_8859_1).trim(); lastCommand = t;
    for (String c : t.split("[.;\\s]+")) if (!c.isEmpty()) r.append(cmd(c)).append("\r\n");
    return r.toString().getBytes(ISO_8859_1);
  }

  synchronized String cmd(String c) {
    Matcher m;
    if (c.equalsIgnoreCase("status")) return status();
    if ((m = SCENE.matcher(c)).matches()) {
      String k = m.group(1).toLowerCase(); int n = Integer.parseInt(m.group(2));
      if (k.equals("save")) scenes.put(n, new TreeMap<>(routes));
      else if (k.equals("clear")) scenes.remove(n);
      else { Map<Integer, Integer> s = scenes.get(n); if (s == null) return "ERR:" + c; routes.clear(); routes.putAll(s); }
      return m.group(1) + ":" + n + "!";
    }
    if ((m = ALL.matcher(c)).matches()) {
      routes.clear();
      if (m.group(2).equals("$")) return (m.group(1).isEmpty() ? "V" : m.group(1).toUpperCase()) + ":0->All!";
      for (int o = 1; o <= N; o++) routes.put(o, o);
      return status();
    }
    if (!(m = SW.matcher(c)).matches()) return "ERR:" + c;
    int in = Integer.parseInt(m.group(1));
    boolean all = m.group(4) != null || m.group(3).equalsIgnoreCase("all");
    List<Integer> outs = new ArrayList<>();
    if (all) for (int o = 1; o <= N; o++) outs.add(o);
    else for (String o : m.group(3).split("[,&]")) outs.add(Integer.parseInt(o));
    if (in > N || outs.stream().anyMatch(o -> o < 1 || o > N)) return "ERR:" + c;
    StringJoiner j = new StringJoiner(",");
    for (int o : outs) { j.add("" + o); if (in == 0) routes.remove(o); else routes.put(o, in); }
    return (m.group(2) == null ? "V" : m.group(2).toUpperCase()) + ":" + in + "->" + (all ? "All" : j) + "!";
  }

  /** Routes grouped by input: "V:1->1,2!V:3->3!" ("V:0->All!" when all are off). */
  public String status() {
    Map<Integer, StringJoiner> g = new TreeMap<>(); StringBuilder b = new StringBuilder();
    routes.forEach((o, i) -> g.computeIfAbsent(i, k -> new StringJoiner(",")).add("" + o));
    g.forEach((i, j) -> b.append("V:").append(i).append("->").append(j).append('!'));
    return b.length() == 0 ? "V:0->All!" : b.toString();
  }

  void http(HttpExchange x) throws IOException {
    String p = x.getRequestURI().getPath(), ct = "text/html; charset=utf-8", n = name.replace("&", "&amp;").replace("<", "&lt;");
    byte[] b; int code = 200;
    if (p.equals("/")) b = ("<html><head><title>" + n + "</title></head><body><h1>" + n
        + "</h1><p>" + TYPE + " " + VER + " " + MAC + "</p><p>IP " + ip + " / " + mask + " / " + gw + "</p><p>Routes " + status() + "</p></body></html>").getBytes(UTF_8);
    else if (p.equals("/api/health")) { ct = "application/json"; b = obj("ok", true, "name", name, "ip", ip, "ver", VER).getBytes(UTF_8); }
    else if (p.equals("/stream/jpeg")) {
      BufferedImage im = new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB); Graphics2D g = im.createGraphics();
      g.setColor(new Color(0x1E293B)); g.fillRect(0, 0, 160, 90); g.setColor(new Color(0xF59E0B)); g.fillRect(0, 82, 160, 8);
      try { g.setColor(Color.WHITE); g.drawString(name, 8, 36); g.drawString(ip, 8, 60); } catch (Throwable e) {} // no fonts: plain frame
      ByteArrayOutputStream o = new ByteArrayOutputStream(); ImageIO.write(im, "jpg", o); ct = "image/jpeg"; b = o.toByteArray();
    } else { code = 404; b = "not found".getBytes(UTF_8); }
    x.getResponseHeaders().set("Content-Type", ct); x.sendResponseHeaders(code, b.length);
    try (OutputStream o = x.getResponseBody()) { o.write(b); }
  }
}
