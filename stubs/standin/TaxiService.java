/*
 * Stand-in for the taxi company's SOAP 1.1 web service "NTaxi" that util/ServiceConsumer calls
 * (one <arg0> JSON string in, one <return> JSON string out, a JSESSIONID session, fault 12 for a
 * lost session), and for the image host that util/CountryLoader downloads flags from. A plain HTTP
 * server on 127.0.0.1: POST /ws/services/NTaxi, GET /flags/<name>, GET /images/driver|car/<n>.png,
 * and GET /control/<action>?.. (or control(..) from Java) to play the drivers' side, expire sessions
 * and inject faults (README, "Stand-ins"). Sessions, users, the fleet and rides are kept in memory;
 * countries, preset messages and the fleet come from stubs/standin/*.json.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class TaxiService {
    static final double NEAR_KM = 5;
    static final Gson GSON = new GsonBuilder().serializeSpecialFloatingPointValues().create();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static HttpServer server;
    private static State st;

    static class User {
        String firstname, lastname, countrycode, activationcode, authenticationcode, email;
        long mobile;
        boolean active, blacklisted;
        Set<Integer> denied = new TreeSet<>();
        int vouchers;
    }

    static class Session {
        String id;
        User user;
        JsonObject device;
        double lat, lng;
        int positions;
    }

    static class Car {
        int carnumber, drivernumber, status, votes, carvotes;
        String drivername, detail, brand, model, year, color, cardetail, company;
        long phone;
        double lat, lng, rating, carrating;
    }

    static class City {
        String name;
        double lat, lng, km;
    }

    static class Ride {
        String id, mobile, message = "";
        long remoteRideId;
        transient User user;
        JsonObject request, customeruser;
        double lat, lng;
        Integer car;
        Set<Integer> denied = new TreeSet<>();
        boolean canceled, started, completed, closed;
        List<String> toDriver = new ArrayList<>();
        Float driverRating, carRating;
    }

    static class State {
        Map<String, Session> sessions = new LinkedHashMap<>();
        List<User> users = new ArrayList<>();
        Map<Integer, Car> cars = new LinkedHashMap<>();
        Map<String, Ride> rides = new LinkedHashMap<>();
        List<JsonObject> invites = new ArrayList<>();
        transient City[] cities;
        transient JsonArray countries;
        transient JsonObject messages;
        transient List<String[]> failures = new ArrayList<>();
        transient int port, seq = 1000;
    }

    static class Fault extends RuntimeException {
        final String code;

        Fault(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** Starts the service with fresh state (a running one is stopped first). */
    public static void start(int port) throws IOException {
        stop();
        synchronized (TaxiService.class) {
            State s = new State();
            JsonObject fleet = read("fleet.json");
            s.cities = GSON.fromJson(fleet.get("cities"), City[].class);
            for (Car c : GSON.fromJson(fleet.get("cars"), Car[].class)) s.cars.put(c.carnumber, c);
            s.countries = read("countries.json").getAsJsonArray("countries");
            s.messages = read("messages.json");
            s.port = port;
            st = s;
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.createContext("/", TaxiService::handle);
            server.start();
        }
    }

    /** The lock is let go before the server stops: stopping waits for a request that may need it. */
    public static void stop() {
        HttpServer running;
        synchronized (TaxiService.class) {
            running = server;
            server = null;
        }
        if (running != null) running.stop(0);
    }

    static JsonObject read(String file) throws IOException {
        return JsonParser.parseString(Files.readString(Paths.get("stubs/standin", file))).getAsJsonObject();
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/control/")) {
                try {
                    send(ex, 200, "application/json", control(path.substring(9), query(ex.getRequestURI())));
                } catch (IllegalArgumentException e) {
                    send(ex, 400, "text/plain", e.getMessage());
                }
            } else if (path.startsWith("/flags/") || path.startsWith("/images/")) {
                byte[] png;
                synchronized (TaxiService.class) {
                    png = path.startsWith("/flags/") ? flag(path.substring(7)) : picture(path.substring(8));
                }
                if (png == null) send(ex, 404, "text/plain", "not found");
                else send(ex, 200, "image/png", png);
            } else if (path.equals("/ws/services/NTaxi") && ex.getRequestMethod().equals("POST")) {
                soap(ex);
            } else {
                send(ex, 404, "text/plain", "not found");
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private static void soap(HttpExchange ex) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        // The envelope's namespace is not checked and Header entries are skipped unread, so a SOAP
        // 1.2 envelope or a mustUnderstand header is served as usual here, whereas a SOAP 1.1 node
        // answers with a VersionMismatch or MustUnderstand fault.
        Element call = child(child(f.newDocumentBuilder().parse(ex.getRequestBody()).getDocumentElement(), "Body"), null);
        Element arg = child(call, "arg0");
        String method = call.getLocalName(), cookie = ex.getRequestHeaders().getFirst("Cookie"), sid = null;
        if (cookie != null) {
            for (String part : cookie.split(";"))
                if (part.trim().startsWith("JSESSIONID=")) sid = part.trim().substring(11);
            if (sid == null && !cookie.contains("=")) sid = cookie.trim();
        }
        String[] opened = new String[1];
        String xml;
        int status = 200;
        try {
            JsonObject out;
            synchronized (TaxiService.class) {
                try {
                    out = call(method, arg == null ? "{}" : arg.getTextContent(), sid, opened);
                } catch (Fault e) {
                    throw e;
                } catch (RuntimeException e) {
                    throw new Fault("S:Server", String.valueOf(e));
                }
            }
            if (out == null) return; // an injected dropped connection: no answer at all
            if (out.has("#http")) {
                send(ex, out.get("#http").getAsInt(), "text/html", "<html><body>Error</body></html>");
                return;
            }
            xml = "<ns2:" + method + "Response xmlns:ns2=\"http://ws.taxi-service.example/\"><return>"
                    + escape(out.toString()) + "</return></ns2:" + method + "Response>";
        } catch (Fault e) {
            status = 500;
            xml = "<S:Fault xmlns:ns2=\"http://ws.taxi-service.example/\"><faultcode>" + e.code.replaceFirst("^(?!S:)", "ns2:")
                    + "</faultcode><faultstring>" + escape(e.getMessage()) + "</faultstring></S:Fault>";
        }
        if (opened[0] != null) ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + opened[0] + "; Path=/");
        send(ex, status, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><S:Envelope xmlns:S=\""
                + "http://schemas.xmlsoap.org/soap/envelope/\"><S:Body>" + xml + "</S:Body></S:Envelope>");
    }

    private static Element child(Element parent, String localName) {
        if (parent == null) throw new Fault("S:Client", "malformed envelope");
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && (localName == null || localName.equals(n.getLocalName()))) return (Element) n;
        if (localName == null) throw new Fault("S:Client", "empty body");
        return null;
    }

    private static JsonObject call(String method, String arg, String sid, String[] opened) {
        for (String[] f : st.failures) {
            if (f[0].equals(method) || f[0].equals("*")) {
                st.failures.remove(f);
                if (f[2] != null) return Integer.parseInt(f[2]) == 0 ? null : obj("#http", Integer.parseInt(f[2]));
                throw new Fault(f[1] == null ? "0" : f[1], "injected fault");
            }
        }
        JsonObject in;
        try {
            in = JsonParser.parseString(arg).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new Fault("S:Server", "arg0 is not a JSON object");
        }
        Session s = null;
        if (!method.equals("firstPacket") && !method.equals("login")) {
            if (sid == null) s = new Session(); // answered without opening a session
            else if ((s = st.sessions.get(sid)) == null) throw new Fault("12", "session expired");
        }
        JsonObject o = new JsonObject();
        switch (method) {
        case "firstPacket":
            s = open();
            s.device = in;
            o.addProperty("sessionkey", opened[0] = s.id);
            break;
        case "login":
            for (User u : st.users) {
                if (u.authenticationcode != null && u.authenticationcode.equals(str(in, "authenticationcode"))) {
                    s = open();
                    s.user = u;
                    o.addProperty("sessionkey", opened[0] = s.id);
                }
            }
            if (s == null) o.addProperty("success", false);
            break;
        case "countryInformation":
            o.add("countries", st.countries);
            break;
        case "messageInformation": {
            String iso = str(in, "isocode");
            JsonElement m = iso == null ? null : st.messages.get(iso.toUpperCase());
            o.add("messages", m == null ? new JsonArray() : m);
            break;
        }
        case "availability": {
            JsonArray cars = new JsonArray();
            for (Car c : near(dbl(in, "customer_lat"), dbl(in, "customer_lng"), null, false)) {
                JsonObject j = obj("carnumber", c.carnumber, "lat", c.lat, "lng", c.lng, "status", c.status);
                cars.add(j);
            }
            o.add("cars", cars);
            break;
        }
        case "sendClientPosition":
            s.lat = dbl(in, "lat");
            s.lng = dbl(in, "long");
            s.positions++;
            o.addProperty("success", true);
            break;
        case "addUser": {
            String cc = str(in, "countrycode");
            long mobile = (long) dbl(in, "mobile");
            boolean known = false;
            for (JsonElement c : st.countries) known |= c.getAsJsonObject().get("areaCode").getAsString().equals(cc);
            o.addProperty("success", known && mobile > 0);
            if (!known || mobile <= 0) break;
            User u = null;
            for (User x : st.users) if (x.mobile == mobile && x.countrycode.equals(cc)) u = x;
            if (u == null) {
                st.users.add(u = new User());
                u.mobile = mobile;
                u.countrycode = cc;
                u.activationcode = String.valueOf(100000 + RANDOM.nextInt(900000));
            }
            u.firstname = str(in, "firstname");
            u.lastname = str(in, "lastname");
            s.user = u;
            o.addProperty("activationcode", u.activationcode);
            break;
        }
        case "activeUser":
            for (User u : st.users) {
                if (u.activationcode.equals(str(in, "activationcode"))) {
                    u.active = true;
                    if (u.authenticationcode == null) u.authenticationcode = Long.toHexString(RANDOM.nextLong()) + Long.toHexString(RANDOM.nextLong());
                    s.user = u;
                    o.addProperty("authenticationcode", u.authenticationcode);
                }
            }
            o.addProperty("success", o.has("authenticationcode"));
            break;
        case "addInfo":
            user(s, null).email = str(in, "email");
            o.addProperty("success", true);
            break;
        case "driverDenied": {
            User u = user(s, null);
            int driver = in.has("drivernumber") ? in.get("drivernumber").getAsInt() : -1;
            boolean known = false;
            for (Car c : st.cars.values()) known |= c.drivernumber == driver;
            if (known && in.has("active") && in.get("active").getAsBoolean()) u.denied.add(driver);
            else if (known) u.denied.remove(driver);
            o.addProperty("success", known);
            break;
        }
        case "requestEvoucher": {
            User u = user(s, null);
            if (u.active) u.vouchers++;
            o.addProperty("success", u.active);
            break;
        }
        case "inviteMailFriend": {
            JsonObject invite = in.deepCopy();
            if (s.user != null) invite.addProperty("from", s.user.mobile);
            st.invites.add(invite);
            o.addProperty("success", true);
            break;
        }
        case "dispatch": {
            JsonObject req = in.has("request") ? in.getAsJsonObject("request") : new JsonObject();
            JsonObject cust = in.has("customeruser") ? in.getAsJsonObject("customeruser") : new JsonObject();
            User u = user(s, cust);
            double lat = dbl(req, "lat"), lng = dbl(req, "lng");
            Set<Integer> denied = new TreeSet<>(u.denied);
            if (req.has("ignoreddenied")) for (JsonElement e : req.getAsJsonArray("ignoreddenied")) denied.add(e.getAsInt());
            List<Car> free = near(lat, lng, denied, true);
            boolean served = false;
            for (City c : st.cities) served |= km(lat, lng, c.lat, c.lng) <= c.km;
            int fail = u.blacklisted ? 1 : Double.isNaN(lat + lng) ? 0 : !served ? 2 : free.isEmpty() ? 3 : -1;
            o.addProperty("success", fail < 0);
            if (fail >= 0) {
                o.addProperty("fail_reason", fail);
                break;
            }
            Ride r = new Ride();
            r.id = String.valueOf(++st.seq);
            r.remoteRideId = 700000 + st.seq;
            r.user = u;
            r.mobile = u.countrycode + " " + u.mobile;
            r.request = req;
            r.customeruser = cust;
            r.lat = lat;
            r.lng = lng;
            r.denied = denied;
            st.rides.put(r.id, r);
            o.addProperty("ride_id", r.id);
            o.addProperty("cars_near", String.valueOf(free.size()));
            o.addProperty("companyIdParse", free.get(0).company);
            o.addProperty("remoteRideId", r.remoteRideId);
            break;
        }
        case "rideInformation": {
            String code = in.has("activationcode") ? str(in, "activationcode") : str(in, "authenticationcode");
            Ride found = null;
            for (Ride r : st.rides.values()) {
                if (code != null && (code.equals(r.user.activationcode) || code.equals(r.user.authenticationcode)
                        || values(r.customeruser).contains(code))) found = r;
            }
            if (found == null || found.closed) throw new Fault("11", "ride not found");
            return info(found);
        }
        case "rideCancel": {
            Ride r = ride(in, "ride_id");
            r.canceled = r.closed = true;
            free(r);
            o.addProperty("success", true);
            break;
        }
        case "otherTaxi": {
            Ride r = ride(in, "rideid");
            if (r.car != null) {
                free(r);
                r.denied.add(st.cars.get(r.car).drivernumber);
                r.car = null;
                r.started = false;
            }
            o.addProperty("success", true);
            break;
        }
        case "rideConclude": {
            Ride r = ride(in, "ride_id");
            r.completed = r.closed = true;
            free(r);
            o.addProperty("success", true);
            break;
        }
        case "driverRating":
        case "carRating": {
            Ride r = st.rides.get(str(in, "ride_id"));
            if (r == null) throw new Fault("11", "ride not found");
            Car c = r.car == null ? null : st.cars.get(r.car);
            float rating = in.has("rating") ? in.get("rating").getAsFloat() : 0;
            if (c != null && method.equals("driverRating")) {
                r.driverRating = rating;
                c.rating = (c.rating * (c.votes + 1) + rating) / (++c.votes + 1);
            } else if (c != null) {
                r.carRating = rating;
                c.carrating = (c.carrating * (c.carvotes + 1) + rating) / (++c.carvotes + 1);
            }
            o.addProperty("success", c != null);
            break;
        }
        case "messageSend":
            ride(in, "ride_id").toDriver.add(str(in, "message"));
            o.addProperty("success", true);
            break;
        default:
            throw new Fault("S:Client", "Cannot find dispatch method for {http://ws.taxi-service.example/}" + method);
        }
        return o;
    }

    private static Session open() {
        Session s = new Session();
        s.id = Long.toHexString(RANDOM.nextLong()).toUpperCase();
        st.sessions.put(s.id, s);
        return s;
    }

    /** The user the session was opened for, else the one the sent profile names; none: fault 12. */
    private static User user(Session s, JsonObject profile) {
        if (s.user != null) return s.user;
        Set<String> v = values(profile);
        for (User u : st.users) {
            if (v.contains(u.activationcode) || v.contains(u.authenticationcode)) return s.user = u;
        }
        throw new Fault("12", "session expired");
    }

    private static Ride ride(JsonObject in, String key) {
        Ride r = st.rides.get(str(in, key));
        if (r == null || r.closed) throw new Fault("11", "ride not found");
        return r;
    }

    private static JsonObject info(Ride r) {
        JsonObject o = obj("ride_id", r.id, "canceled", r.canceled, "message", r.message);
        r.message = "";
        Car c = r.car == null ? null : st.cars.get(r.car);
        if (c != null && !r.canceled) {
            o.addProperty("started", r.started);
            o.addProperty("completed", r.completed);
            String base = "http://127.0.0.1:" + st.port + "/images/";
            o.add("driverinfo", obj("drivernumber", c.drivernumber, "drivername", c.drivername, "rating", Math.round(c.rating),
                    "phone", c.phone, "detail", c.detail, "driverpictureurl", base + "driver/" + c.drivernumber + ".png"));
            o.add("cardata", obj("carnumber", c.carnumber, "brand", c.brand, "model", c.model, "year", c.year,
                    "detail", c.cardetail, "rating", c.carrating, "carpictureurl", base + "car/" + c.carnumber + ".png",
                    "lat", c.lat, "lng", c.lng));
        }
        return o;
    }

    private static void free(Ride r) {
        if (r.car != null) st.cars.get(r.car).status = 0;
    }

    /** Cars within NEAR_KM of the point, nearest first; only free ones not denied when asked. */
    private static List<Car> near(double lat, double lng, Set<Integer> denied, boolean freeOnly) {
        List<Car> list = new ArrayList<>();
        for (Car c : st.cars.values()) {
            if (km(lat, lng, c.lat, c.lng) <= NEAR_KM && (!freeOnly || c.status == 0 && !denied.contains(c.drivernumber))) list.add(c);
        }
        list.sort((a, b) -> Double.compare(km(lat, lng, a.lat, a.lng), km(lat, lng, b.lat, b.lng)));
        return list;
    }

    static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /**
     * The drivers' side and the test hooks: state; expire [session]; fail method [code | http (0 =
     * connection dropped)]; blacklist mobile [on]; move car|ride, lat+lng | metres (toward the
     * pickup) [status]; accept [ride] [car]; replace [ride] [car]; start|end|cancel [ride];
     * message [ride] text. A missing ride means the latest one. Arguments as name, value pairs.
     */
    public static String control(String action, String... args) {
        Map<String, String> p = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) p.put(args[i], args[i + 1]);
        return control(action, p);
    }

    static synchronized String control(String action, Map<String, String> p) {
        if (st == null) throw new IllegalArgumentException("not started");
        switch (action) {
        case "state":
            return GSON.toJson(st);
        case "expire": {
            int n = st.sessions.size();
            if (p.get("session") != null) n = st.sessions.remove(p.get("session")) == null ? 0 : 1;
            else st.sessions.clear();
            return obj("expired", n).toString();
        }
        case "fail":
            st.failures.add(new String[] {need(p, "method"), p.get("code"), p.get("http")});
            return obj("pending", st.failures.size()).toString();
        case "blacklist": {
            for (User u : st.users) {
                if (String.valueOf(u.mobile).equals(need(p, "mobile"))) {
                    u.blacklisted = !"false".equals(p.get("on"));
                    return GSON.toJson(u);
                }
            }
            throw new IllegalArgumentException("no such user");
        }
        case "move": {
            Ride r = p.get("car") == null ? ride(p) : null;
            Car c = car(r == null ? p.get("car") : String.valueOf(r.car));
            if (p.get("lat") != null) {
                c.lat = Double.parseDouble(p.get("lat"));
                c.lng = Double.parseDouble(need(p, "lng"));
            } else if (p.get("metres") != null) {
                if (r == null) r = ride(p);
                double f = Math.min(1, Double.parseDouble(p.get("metres")) / 1000 / Math.max(1e-9, km(c.lat, c.lng, r.lat, r.lng)));
                c.lat += (r.lat - c.lat) * f;
                c.lng += (r.lng - c.lng) * f;
            }
            if (p.get("status") != null) c.status = Integer.parseInt(p.get("status"));
            return GSON.toJson(c);
        }
        }
        if (!List.of("accept", "replace", "start", "end", "cancel", "message").contains(action)) throw new IllegalArgumentException("unknown control " + action);
        Ride r = ride(p);
        if (r.closed) throw new IllegalArgumentException("ride " + r.id + " is closed");
        switch (action) {
        case "accept":
        case "replace":
            if (action.equals("accept") != (r.car == null) || r.canceled) throw new IllegalArgumentException("ride " + r.id + " cannot be " + action + "d now");
            if (r.car != null) {
                free(r);
                r.denied.add(st.cars.get(r.car).drivernumber);
            }
            Set<Integer> denied = new HashSet<>(r.denied);
            denied.addAll(r.user.denied);
            List<Car> free = near(r.lat, r.lng, denied, true);
            if (p.get("car") == null && free.isEmpty()) throw new IllegalArgumentException("no free car near ride " + r.id);
            Car c = p.get("car") != null ? car(p.get("car")) : free.get(0);
            r.car = c.carnumber;
            c.status = 2;
            break;
        case "start":
            r.started = true;
            break;
        case "end":
            r.completed = true;
            free(r);
            break;
        case "cancel":
            r.canceled = true;
            free(r);
            break;
        default:
            r.message = need(p, "text");
        }
        return GSON.toJson(r);
    }

    private static Ride ride(Map<String, String> p) {
        Ride r = null;
        for (Ride x : st.rides.values()) if (p.get("ride") == null || x.id.equals(p.get("ride"))) r = x;
        if (r == null) throw new IllegalArgumentException("no such ride");
        return r;
    }

    private static Car car(String number) {
        Car c = number == null ? null : st.cars.get(Integer.valueOf(number));
        if (c == null) throw new IllegalArgumentException("no such car " + number);
        return c;
    }

    private static String need(Map<String, String> p, String key) {
        if (p.get(key) == null) throw new IllegalArgumentException("missing " + key);
        return p.get(key);
    }

    /** A flag by name: the country's iso code, optionally "flag_" before and ".png" after it. */
    private static byte[] flag(String name) throws IOException {
        String iso = name.toLowerCase().replaceAll("\\.png$", "").replaceFirst("^flag_", "");
        for (JsonElement e : st.countries) {
            JsonObject c = e.getAsJsonObject();
            if (c.get("isoCode").getAsString().equalsIgnoreCase(iso)) {
                JsonArray colours = c.getAsJsonArray("flag");
                int[] rgb = new int[colours.size()];
                for (int i = 0; i < rgb.length; i++) rgb[i] = Integer.parseInt(colours.get(i).getAsString().substring(1), 16);
                return png(48, 32, rgb);
            }
        }
        return null;
    }

    /** driver/<drivernumber>.png or car/<carnumber>.png of a car in the fleet. */
    private static byte[] picture(String name) throws IOException {
        for (Car c : st.cars.values()) {
            if (name.equals("driver/" + c.drivernumber + ".png")) return png(64, 64, 0xE0E0E0, c.drivername.hashCode() & 0xFFFFFF);
            if (name.equals("car/" + c.carnumber + ".png")) return png(96, 64, 0xFFFFFF, Integer.parseInt(c.color.substring(1), 16), 0x303030);
        }
        return null;
    }

    /** A w x h RGB PNG of horizontal stripes. */
    static byte[] png(int w, int h, int... rgb) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream(), out = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            raw.write(0);
            int c = rgb[y * rgb.length / h];
            for (int x = 0; x < w; x++) {
                raw.write(c >> 16);
                raw.write(c >> 8);
                raw.write(c);
            }
        }
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {
            d.write(raw.toByteArray());
        }
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2).array());
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(type.getBytes(StandardCharsets.US_ASCII));
        out.write(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v instanceof JsonElement) o.add((String) kv[i], (JsonElement) v);
            else if (v instanceof Number) o.addProperty((String) kv[i], (Number) v);
            else if (v instanceof Boolean) o.addProperty((String) kv[i], (Boolean) v);
            else if (v != null) o.addProperty((String) kv[i], v.toString());
        }
        return o;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static double dbl(JsonObject o, String key) {
        try {
            return o.get(key).getAsDouble();
        } catch (RuntimeException e) {
            return Double.NaN;
        }
    }

    private static Set<String> values(JsonObject o) {
        Set<String> v = new HashSet<>();
        if (o != null) for (Map.Entry<String, JsonElement> e : o.entrySet()) if (e.getValue().isJsonPrimitive()) v.add(e.getValue().getAsString());
        return v;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static Map<String, String> query(URI uri) {
        return form(uri.getRawQuery() == null ? "" : uri.getRawQuery());
    }

    /** Decodes a query string or an application/x-www-form-urlencoded body; a pair without '=' is left out. */
    static Map<String, String> form(String raw) {
        Map<String, String> m = new HashMap<>();
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    static void send(HttpExchange ex, int status, String type, Object body) throws IOException {
        byte[] b = body instanceof byte[] ? (byte[]) body : String.valueOf(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        ex.getResponseBody().write(b);
    }
}
