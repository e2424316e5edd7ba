/*
 * Stands in for the identity platform of network/ApiUrls (h5.identityservice.example:19092) and for the image host of
 * the usage screen (images.sdkhost.example:19092, ui/fragment/IdentityImageFragment and BluetoothImageFragment): one
 * HTTPS server on 127.0.0.1:19092 with the keystore of -Dstub.keystore (PKCS12, password "changeit").
 *
 * Every POST is the JSON of a bean/api request; every answer is the JSON the app parses into its response bean
 * (AuthenBean, AuthenSignBean, NfcBean, SignBean, AuthorizationBean). The server checks the request's sign (SignUtils'
 * sha1 over the sorted non-empty fields), the app_id, the required fields and the transaction code it issued earlier,
 * finds the person, compares the posted face photo with the registered one (grey thumbnails, correlation 0..100) and
 * answers the platform's codes of network/ServerErrorMessages: result "00" on success, otherwise result "01" with the
 * code in result_detail. A test registers apps and persons with the plain Java methods below.
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.veltefen.identitysdk.common.SignUtils;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class PlatformServer implements AutoCloseable {

    public static final int PORT = 19092;
    public static final String AUTHEN = "/h5platform/authen";
    public static final String QR_VERIFY = "/h5platform/qrverify";
    public static final String ID_INFO = "/h5platform/idcard/idinfo";
    public static final String AUTH_SIGNATURE = "/h5platform/authSignature";
    public static final String GET_SIGNATURE = "/h5platform/signature/getsignature";
    public static final String SIGN_AUTHO = "/h5platform/signature/signAutho";
    public static final String LOG = "/h5platform/logCollection";
    public static final String IDENTITY_IMAGE = "/image/identity.jpg";
    public static final String BLUETOOTH_IMAGE = "/image/bluetooth.jpg";

    /** A person known to the platform: its EID user id (appeidcode), identity, face photo (JPEG) and pending documents. */
    public static final class Person {
        public final String appeidcode;
        public String name;
        public String idNum;
        public byte[] face;
        /** The two PDFs authSignature hands out for signing (null: none pending), and the signer's certificate serial. */
        public byte[] pdf;
        public byte[] pdf2;
        public String serial;

        Person(String appeidcode, String name, String idNum, byte[] face) {
            this.appeidcode = appeidcode;
            this.name = name;
            this.idNum = idNum;
            this.face = face;
        }
    }

    /** One request and its answer, as posted and as sent (all JSON fields as strings). */
    public static final class Exchange {
        public final String path;
        public final Map<String, String> request;
        public final Map<String, String> response;

        Exchange(String path, Map<String, String> request, Map<String, String> response) {
            this.path = path;
            this.request = request;
            this.response = response;
        }
    }

    private static final class Txn {
        final String code, path, appId, sequenceId, appeidcode;
        String registrationId, pdf, pdf2, serial;
        boolean done;

        Txn(String code, String path, String appId, String sequenceId, String appeidcode) {
            this.code = code;
            this.path = path;
            this.appId = appId;
            this.sequenceId = sequenceId;
            this.appeidcode = appeidcode;
        }
    }

    private static final class Refused extends Exception {
        final String code;
        final Map<String, String> extra = new LinkedHashMap<>();

        Refused(String code) {
            super(code);
            this.code = code;
        }
    }

    /** Similarity (0..100) below which a posted face is not the registered one (0399008). */
    public volatile float threshold = 80f;
    /** Card readings of the card service: request id (reqID of idinfo) -> the person whose card was read. */
    public final Map<String, Person> cardReads = new ConcurrentHashMap<>();

    private static final Set<String> NOT_SIGNED = new HashSet<>(java.util.Arrays.asList(
            "sign", "app_key_factor", "asid", "app_id_vals", "app_id_eid", "mobile_param"));
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final Set<String> apps = new HashSet<>();
    private final Map<String, Person> persons = new HashMap<>();
    private final Map<String, Txn> txns = new HashMap<>();
    private final List<Exchange> exchanges = new ArrayList<>();
    private final Map<String, byte[]> images = new HashMap<>();
    private HttpsServer server;
    private ExecutorService executor;

    /** The app_ids (the host's encryptKey) the platform serves. */
    public PlatformServer(String... appIds) {
        apps.addAll(java.util.Arrays.asList(appIds));
        images.put(IDENTITY_IMAGE, picture(false));
        images.put(BLUETOOTH_IMAGE, picture(true));
    }

    public PlatformServer start() throws Exception {
        String path = System.getProperty("stub.keystore");
        if (path == null) {
            throw new IllegalStateException("-Dstub.keystore is not set");
        }
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(path)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        // the first TLS provider: under Robolectric that is Conscrypt, and SunJSSE's engine fails beside it
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "platform-stub");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    @Override
    public void close() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    /** Registers a person; two small PDFs are pending for them and their certificate serial is derived from the id. */
    public synchronized Person addPerson(String appeidcode, String name, String idNum, byte[] faceJpeg) {
        Person p = new Person(appeidcode, name, idNum, faceJpeg);
        p.pdf = pdf("Authorization letter of " + appeidcode, 1);
        p.pdf2 = pdf("Service agreement of " + appeidcode, 2);
        p.serial = SignUtils.sha1Hex("serial:" + idNum).substring(0, 16).toUpperCase();
        persons.put(appeidcode, p);
        return p;
    }

    /**
     * The text of a QR code the platform shows for a person (a login on another screen): Base64 of the JSON
     * {registerId, data:{transactioncode, appeidcode, sequenceId}}, with a transaction code issued for qrverify.
     */
    public synchronized String qrCode(String appId, String appeidcode, String sequenceId) {
        if (!persons.containsKey(appeidcode)) {
            throw new IllegalArgumentException("unknown person " + appeidcode);
        }
        Txn t = issue(QR_VERIFY, appId, sequenceId, appeidcode);
        t.registrationId = hex(8);
        JsonObject data = new JsonObject();
        data.addProperty("transactioncode", t.code);
        data.addProperty("appeidcode", appeidcode);
        data.addProperty("sequenceId", sequenceId);
        JsonObject qr = new JsonObject();
        qr.addProperty("registerId", t.registrationId);
        qr.add("data", data);
        return Base64.getEncoder().encodeToString(gson.toJson(qr).getBytes(StandardCharsets.UTF_8));
    }

    /** The exchanges answered so far on a path, oldest first. */
    public synchronized List<Exchange> exchanges(String path) {
        List<Exchange> list = new ArrayList<>();
        for (Exchange e : exchanges) {
            if (e.path.equals(path)) {
                list.add(e);
            }
        }
        return list;
    }

    /** Waits (at most 10 s) until the n-th exchange on the path is answered and returns it. */
    public synchronized Exchange await(String path, int n) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        List<Exchange> list;
        while ((list = exchanges(path)).size() < n) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                throw new AssertionError("no answer " + n + " on " + path + " (" + list.size() + " so far)");
            }
            wait(left);
        }
        return list.get(n - 1);
    }

    private void handle(HttpExchange http) throws IOException {
        String path = http.getRequestURI().getPath();
        try {
            byte[] image = images.get(path);
            if (image != null) {
                if (!"GET".equals(http.getRequestMethod())) {
                    send(http, 405, "text/plain", new byte[0]);
                    return;
                }
                send(http, 200, "image/jpeg", image);
                record(new Exchange(path, new LinkedHashMap<>(), new LinkedHashMap<>()));
                return;
            }
            if (!path.startsWith("/h5platform/") || !AUTHEN.equals(path) && !QR_VERIFY.equals(path) && !ID_INFO.equals(path)
                    && !AUTH_SIGNATURE.equals(path) && !GET_SIGNATURE.equals(path) && !SIGN_AUTHO.equals(path) && !LOG.equals(path)) {
                send(http, 404, "text/plain", new byte[0]);
                return;
            }
            if (!"POST".equals(http.getRequestMethod())) {
                send(http, 405, "text/plain", new byte[0]);
                return;
            }
            Map<String, String> request = fields(readAll(http.getRequestBody()));
            Map<String, String> response;
            try {
                synchronized (this) {
                    response = answer(path, request);
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
                send(http, 500, "text/plain", new byte[0]);
                return;
            }
            send(http, 200, "application/json;charset=UTF-8", gson.toJson(response).getBytes(StandardCharsets.UTF_8));
            record(new Exchange(path, request, response));
        } finally {
            http.close();
        }
    }

    private synchronized void record(Exchange e) {
        exchanges.add(e);
        notifyAll();
    }

    private static void send(HttpExchange http, int status, String type, byte[] body) throws IOException {
        http.getResponseHeaders().set("Content-Type", type);
        http.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = http.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1) {
            bos.write(buf, 0, n);
        }
        return new String(bos.toByteArray(), StandardCharsets.UTF_8);
    }

    /** The request's JSON fields as strings (null for a body that is no JSON object). */
    private static Map<String, String> fields(String body) {
        try {
            JsonObject json = JsonParser.parseString(body).getAsJsonObject();
            Map<String, String> map = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> e : json.entrySet()) {
                if (!e.getValue().isJsonNull()) {
                    map.put(e.getKey(), e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString());
                }
            }
            return map;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private Map<String, String> answer(String path, Map<String, String> req) {
        Map<String, String> resp = new LinkedHashMap<>();
        try {
            if (req == null) {
                throw new Refused("0101000");
            }
            require(req, "app_id", "sign", "biz_time", "biz_type");
            String appId = req.get("app_id");
            if (!apps.contains(appId)) {
                throw new Refused("0201001");
            }
            if (!SignUtils.sha1Hex(signString(req)).equals(req.get("sign"))) {
                throw new Refused("0201005");
            }
            resp.put("result", "00");
            resp.put("result_detail", "成功");
            resp.put("result_time", now());
            if (req.containsKey("sequence_id")) {
                resp.put("sequence_id", req.get("sequence_id"));
            }
            switch (path) {
                case AUTHEN: {
                    require(req, "sequence_id");
                    resp.put("transaction_code", issue(AUTHEN, appId, req.get("sequence_id"), null).code);
                    break;
                }
                case ID_INFO: {
                    require(req, "sequence_id", "transactioncode", "reqID", "image", "tag");
                    if (!"01".equals(req.get("tag")) && !"02".equals(req.get("tag"))) {
                        throw new Refused("0101000");
                    }
                    Txn t = use(req, AUTHEN);
                    Person p = cardReads.get(req.get("reqID"));
                    if (p == null) {
                        throw new Refused("0301001");
                    }
                    compareFace(p, req.get("image"));
                    t.done = true;
                    resp.put("transactioncode", req.get("transactioncode"));
                    resp.put("appeidcode", p.appeidcode);
                    break;
                }
                case AUTH_SIGNATURE: {
                    require(req, "sequence_id", "appeidcode");
                    Person p = person(req);
                    Txn t = issue(AUTH_SIGNATURE, appId, req.get("sequence_id"), p.appeidcode);
                    t.pdf = p.pdf == null ? null : Base64.getEncoder().encodeToString(p.pdf);
                    t.pdf2 = p.pdf2 == null ? null : Base64.getEncoder().encodeToString(p.pdf2);
                    t.serial = p.serial;
                    resp.put("transaction_code", t.code);
                    putEncrypted(resp, "name", p.name, appId);
                    putEncrypted(resp, "idnum", p.idNum, appId);
                    putIfSet(resp, "pdf", t.pdf);
                    putIfSet(resp, "pdf2", t.pdf2);
                    putIfSet(resp, "serial", t.serial);
                    break;
                }
                case GET_SIGNATURE: {
                    require(req, "sequence_id", "transactioncode", "appeidcode", "image", "pdf");
                    Txn t = use(req, AUTH_SIGNATURE);
                    if (!t.appeidcode.equals(req.get("appeidcode"))) {
                        throw new Refused("0201000");
                    }
                    if (!same(t.pdf, req.get("pdf")) || !same(t.pdf2, req.get("pdf2")) || !same(t.serial, req.get("serial"))) {
                        throw new Refused("0305003");
                    }
                    String mobile = req.get("mobile");
                    if (mobile != null && !mobile.isEmpty()) {
                        try {
                            SignUtils.decryptDesBase64(mobile, appId);
                        } catch (Exception e) {
                            throw new Refused("0101000");
                        }
                    }
                    compareFace(person(req), req.get("image"));
                    t.done = true;
                    resp.put("transactioncode", req.get("transactioncode"));
                    break;
                }
                case SIGN_AUTHO: {
                    require(req, "sequence_id", "transactioncode", "appeidcode", "image");
                    Txn t = use(req, AUTHEN);
                    Person p = person(req);
                    // The app posts the ID number in "mobile" (IdentityManager.startAuthorization -> authorize).
                    String name = req.get("name"), idNum = req.get("mobile");
                    if (name != null && !name.isEmpty() && !name.equals(p.name)
                            || idNum != null && !idNum.isEmpty() && !idNum.equals(p.idNum)) {
                        throw new Refused("0301002");
                    }
                    compareFace(p, req.get("image"));
                    t.done = true;
                    String token = hex(16);
                    resp.put("transactioncode", req.get("transactioncode"));
                    resp.put("token", token);
                    resp.put("token_to_sign", SignUtils.sha1Hex("appeidcode=" + p.appeidcode + "&time=" + resp.get("result_time") + "&token=" + token));
                    break;
                }
                case QR_VERIFY: {
                    require(req, "transactioncode", "appeidcode", "registrationid");
                    Txn t = use(req, QR_VERIFY);
                    if (!t.appeidcode.equals(req.get("appeidcode")) || !t.registrationId.equals(req.get("registrationid"))) {
                        throw new Refused("0201000");
                    }
                    t.done = true;
                    resp.put("transactioncode", req.get("transactioncode"));
                    break;
                }
                default: { // LOG
                    require(req, "type", "message");
                    break;
                }
            }
        } catch (Refused r) {
            resp.clear();
            resp.put("result", "01");
            resp.put("result_detail", r.code);
            resp.put("message", r.code);
            resp.put("result_time", now());
            if (req != null && req.containsKey("sequence_id")) {
                resp.put("sequence_id", req.get("sequence_id"));
            }
            resp.putAll(r.extra);
        }
        return resp;
    }

    /** SignUtils.buildSignString's rule over the posted fields: sorted by name, non-empty, without sign and the excluded ones. */
    private static String signString(Map<String, String> req) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<>(req).entrySet()) {
            String k = e.getKey();
            if (e.getValue().isEmpty() || NOT_SIGNED.contains(k) || k.endsWith("decode_suffix")) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(k).append('=').append(e.getValue());
        }
        return sb.toString();
    }

    private static void require(Map<String, String> req, String... names) throws Refused {
        for (String n : names) {
            String v = req.get(n);
            if (v == null || v.isEmpty()) {
                throw new Refused("0101000");
            }
        }
    }

    private Person person(Map<String, String> req) throws Refused {
        Person p = persons.get(req.get("appeidcode"));
        if (p == null) {
            throw new Refused("0305001");
        }
        return p;
    }

    private Txn issue(String path, String appId, String sequenceId, String appeidcode) {
        String code;
        do {
            code = now() + hex(6);
        } while (txns.containsKey(code));
        Txn t = new Txn(code, path, appId, sequenceId, appeidcode);
        txns.put(code, t);
        return t;
    }

    /** The transaction code of the request: issued by the given path for this app (and sequence id), not yet used up. */
    private Txn use(Map<String, String> req, String issuedBy) throws Refused {
        Txn t = txns.get(req.get("transactioncode"));
        if (t == null || !t.path.equals(issuedBy) || !t.appId.equals(req.get("app_id"))
                || req.containsKey("sequence_id") && !req.get("sequence_id").equals(t.sequenceId)) {
            throw new Refused("0201000");
        }
        if (t.done) {
            throw new Refused("0201004");
        }
        return t;
    }

    private static void putEncrypted(Map<String, String> resp, String key, String text, String appId) throws Refused {
        if (text == null) {
            return;
        }
        String des = SignUtils.encryptDesBase64(text, appId);
        if (des.isEmpty()) {
            throw new Refused("0201001"); // the app_id is no DES key
        }
        resp.put(key, des);
    }

    private static void putIfSet(Map<String, String> resp, String key, String value) {
        if (value != null) {
            resp.put(key, value);
        }
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null || b.isEmpty() : a.equals(b);
    }

    // ---- face comparison ----

    private static final int GRID = 24;

    private void compareFace(Person p, String imageBase64) throws Refused {
        if (p.face == null) {
            throw new Refused("0399023");
        }
        float[] posted;
        try {
            posted = thumbnail(Base64.getDecoder().decode(imageBase64));
        } catch (IllegalArgumentException e) {
            posted = null;
        }
        if (posted == null) {
            throw new Refused("0399005");
        }
        if (deviation(posted) < 2f) {
            throw new Refused("0399007"); // a featureless photo: no face in it
        }
        float[] registered = thumbnail(p.face);
        if (registered == null || deviation(registered) < 2f) {
            throw new Refused("0399006");
        }
        float similarity = Math.round(similarity(posted, registered) * 100f) / 100f;
        if (similarity < threshold) {
            Refused r = new Refused("0399008");
            r.extra.put("image", imageBase64);
            r.extra.put("oldimage", Base64.getEncoder().encodeToString(p.face));
            r.extra.put("similarity", String.valueOf(similarity));
            throw r;
        }
    }

    /** Mean grey level of each cell of a GRID x GRID split of the image (null when the bytes are no image). */
    static float[] thumbnail(byte[] bytes) {
        BufferedImage img;
        try {
            img = ImageIO.read(new ByteArrayInputStream(bytes));
        } catch (IOException e) {
            return null;
        }
        if (img == null || img.getWidth() < GRID || img.getHeight() < GRID) {
            return null;
        }
        int w = img.getWidth(), h = img.getHeight();
        int[] px = img.getRGB(0, 0, w, h, null, 0, w);
        float[] cells = new float[GRID * GRID];
        for (int cy = 0; cy < GRID; cy++) {
            for (int cx = 0; cx < GRID; cx++) {
                float sum = 0;
                int n = 0;
                for (int y = cy * h / GRID; y < (cy + 1) * h / GRID; y++) {
                    for (int x = cx * w / GRID; x < (cx + 1) * w / GRID; x++) {
                        int c = px[y * w + x];
                        sum += 0.299f * (c >> 16 & 0xff) + 0.587f * (c >> 8 & 0xff) + 0.114f * (c & 0xff);
                        n++;
                    }
                }
                cells[cy * GRID + cx] = sum / n;
            }
        }
        return cells;
    }

    private static float mean(float[] a) {
        float s = 0;
        for (float v : a) {
            s += v;
        }
        return s / a.length;
    }

    private static float deviation(float[] a) {
        float m = mean(a), s = 0;
        for (float v : a) {
            s += (v - m) * (v - m);
        }
        return (float) Math.sqrt(s / a.length);
    }

    /** Correlation of the two thumbnails, as 0..100 (negative correlation counts as 0). */
    static float similarity(float[] a, float[] b) {
        float ma = mean(a), mb = mean(b), ab = 0, aa = 0, bb = 0;
        for (int i = 0; i < a.length; i++) {
            ab += (a[i] - ma) * (b[i] - mb);
            aa += (a[i] - ma) * (a[i] - ma);
            bb += (b[i] - mb) * (b[i] - mb);
        }
        return (float) Math.max(0, 100 * ab / Math.sqrt(aa * bb));
    }

    // ---- content made in code ----

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02X", x));
        }
        return sb.toString();
    }

    private static String now() {
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
    }

    /** A small PDF (A4 pages, one line of text each). */
    static byte[] pdf(String title, int pages) {
        List<String> objects = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages; i++) {
            kids.append(4 + 2 * i).append(" 0 R ");
        }
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        objects.add("<< /Type /Pages /Kids [ " + kids + "] /Count " + pages + " >>");
        objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
        for (int i = 0; i < pages; i++) {
            String text = "BT /F1 18 Tf 72 760 Td (" + title.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")
                    + " - page " + (i + 1) + ") Tj ET";
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >> /Contents "
                    + (5 + 2 * i) + " 0 R >>");
            objects.add("<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream");
        }
        StringBuilder out = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objects.size()];
        for (int i = 0; i < objects.size(); i++) {
            offsets[i] = out.length();
            out.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
        }
        int xref = out.length();
        out.append("xref\n0 ").append(objects.size() + 1).append("\n0000000000 65535 f \n");
        for (int off : offsets) {
            out.append(String.format("%010d 00000 n \n", off));
        }
        out.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return out.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /** The usage screen's pictures: an ID card on a phone, or a card on a Bluetooth reader. */
    static byte[] picture(boolean bluetooth) {
        BufferedImage img = new BufferedImage(360, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 360, 240);
        g.setColor(bluetooth ? new Color(0x2b6cb0) : new Color(0x333333));
        if (bluetooth) {
            g.fillRoundRect(110, 120, 140, 90, 20, 20);
        } else {
            g.fillRoundRect(140, 20, 80, 200, 16, 16);
        }
        g.setColor(new Color(0xf6e3b4));
        g.fillRoundRect(bluetooth ? 120 : 90, bluetooth ? 40 : 90, 130, 82, 10, 10);
        g.setColor(new Color(0x8a6d3b));
        g.fillRect(bluetooth ? 130 : 100, bluetooth ? 55 : 105, 30, 40);
        g.dispose();
        return Frames.jpeg(img.getRGB(0, 0, 360, 240, null, 0, 360), 360, 240);
    }
}
