/*
 * Stand-in for Google's Maps web services that the app calls: the Places web service (search near a
 * point and a place's details, util/places/GooglePlacesConsumer) and the Geocoding API's reverse
 * geocoding of a point (util/map/Geocoder). A plain HTTP server on 127.0.0.1 serving
 * /maps/api/place/search/json, /maps/api/place/details/json and /maps/api/geocode/json, answered
 * from the places and street segments of stubs/standin/places.json by distance from the asked
 * point, nearest first.
 */
package standin;

import static standin.TaxiService.km;
import static standin.TaxiService.obj;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class GoogleWebServices {
    static final double GEOCODE_METRES = 1000;
    private static HttpServer server;
    private static Data data;

    static class City {
        String locality, state, stateShort, country, countryShort;
    }

    /** A straight street segment, from and to being {lat, lng, house number}. */
    static class Street {
        String name, shortName, sublocality;
        double[] from, to;
    }

    static class Poi {
        String reference, name, street, number, sublocality;
        String[] types;
        double lat, lng;
    }

    static class Data {
        City city;
        Street[] streets;
        Poi[] places;
    }

    public static synchronized void start(int port) throws IOException {
        stop();
        data = TaxiService.GSON.fromJson(TaxiService.read("places.json"), Data.class);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", GoogleWebServices::handle);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            Map<String, String> q = TaxiService.query(ex.getRequestURI());
            String path = ex.getRequestURI().getPath();
            JsonObject o = new JsonObject();
            if (!path.equals("/maps/api/place/search/json") && !path.equals("/maps/api/place/details/json")
                    && !path.equals("/maps/api/geocode/json")) {
                TaxiService.send(ex, 404, "text/plain", "not found");
                return;
            }
            // Any non-empty key is accepted in this stub, whereas the Google web services answer
            // REQUEST_DENIED for a key that is not valid as well as for a missing one.
            if (q.get("key") == null || q.get("key").isEmpty()) {
                o.addProperty("status", "REQUEST_DENIED");
                o.addProperty("error_message", "You must use an API key to authenticate each request.");
            } else if (path.endsWith("/details/json")) {
                for (Poi p : data.places) {
                    // Only the reference parameter is matched here, so a details request that
                    // gives a place id (place_id or placeid) answers NOT_FOUND, while the Places
                    // API looks a place up by its id.
                    if (p.reference.equals(q.get("reference"))) {
                        JsonObject r = venue(p);
                        r.add("address_components", components(p.street, p.number, p.sublocality));
                        r.addProperty("formatted_address", formatted(p.street, p.number, p.sublocality));
                        o.add("result", r);
                    }
                }
                o.addProperty("status", o.has("result") ? "OK" : "NOT_FOUND");
            } else {
                // Forward geocoding is not served: a geocode request with address and no latlng
                // gets INVALID_REQUEST in this stub, whereas the Geocoding API looks the address
                // up.
                double[] at = point(q.get(path.endsWith("/search/json") ? "location" : "latlng"));
                JsonArray results = new JsonArray();
                if (at != null && path.endsWith("/search/json")) {
                    // A missing radius becomes 0 here, which leaves only places at the exact
                    // point, where the Places API rejects a search with no radius and no
                    // rankby=distance as INVALID_REQUEST; keyword, types, rankby and language are
                    // not read.
                    double radius = Double.parseDouble(q.getOrDefault("radius", "0"));
                    List<Poi> near = new ArrayList<>();
                    for (Poi p : data.places) if (km(at[0], at[1], p.lat, p.lng) * 1000 <= radius) near.add(p);
                    // Results always come nearest first here, while the Places API ranks by
                    // prominence unless rankby=distance is asked for.
                    near.sort((a, b) -> Double.compare(km(at[0], at[1], a.lat, a.lng), km(at[0], at[1], b.lat, b.lng)));
                    // At most 20 results and never a next_page_token, so a client cannot page on
                    // to further results as it can with the Places API.
                    for (Poi p : near.subList(0, Math.min(20, near.size()))) results.add(venue(p));
                } else if (at != null) {
                    List<double[]> hits = new ArrayList<>(); // {metres, lat, lng, number, street index}
                    for (int i = 0; i < data.streets.length; i++) {
                        double[] h = project(at[0], at[1], data.streets[i]);
                        if (h[0] <= GEOCODE_METRES) hits.add(new double[] {h[0], h[1], h[2], h[3], i});
                    }
                    hits.sort((a, b) -> Double.compare(a[0], b[0]));
                    for (double[] h : hits) {
                        Street s = data.streets[(int) h[4]];
                        String number = String.valueOf((long) h[3]);
                        results.add(obj("address_components", components(s.name, number, s.sublocality),
                                "formatted_address", formatted(s.name, number, s.sublocality),
                                "geometry", obj("location", obj("lat", h[1], "lng", h[2]), "location_type", "RANGE_INTERPOLATED"),
                                "place_id", s.name.replace(' ', '-') + "-" + number, "types", array("street_address")));
                    }
                }
                o.add("results", results);
                o.addProperty("status", at == null ? "INVALID_REQUEST" : results.size() == 0 ? "ZERO_RESULTS" : "OK");
            }
            TaxiService.send(ex, 200, "application/json; charset=UTF-8", o.toString());
        } catch (Exception e) {
            TaxiService.send(ex, 500, "text/plain", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private static double[] point(String latLng) {
        try {
            String[] p = latLng.split(",");
            return new double[] {Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim())};
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The nearest point of the street to (lat, lng): {metres away, lat, lng, house number there}. */
    private static double[] project(double lat, double lng, Street s) {
        double k = Math.cos(Math.toRadians(lat)), dy = s.to[0] - s.from[0], dx = (s.to[1] - s.from[1]) * k;
        double t = ((lat - s.from[0]) * dy + (lng - s.from[1]) * k * dx) / (dx * dx + dy * dy);
        t = Math.max(0, Math.min(1, t));
        double qLat = s.from[0] + t * dy, qLng = s.from[1] + t * (s.to[1] - s.from[1]);
        return new double[] {km(lat, lng, qLat, qLng) * 1000, qLat, qLng, Math.round(s.from[2] + t * (s.to[2] - s.from[2]))};
    }

    private static JsonObject venue(Poi p) {
        return obj("reference", p.reference, "place_id", p.reference, "name", p.name,
                "vicinity", p.street + ", " + p.number + " - " + p.sublocality + ", " + data.city.locality,
                "geometry", obj("location", obj("lat", p.lat, "lng", p.lng)), "types", array(p.types));
    }

    private static JsonArray components(String street, String number, String sublocality) {
        City c = data.city;
        JsonArray a = new JsonArray();
        a.add(obj("long_name", number, "short_name", number, "types", array("street_number")));
        a.add(obj("long_name", street, "short_name", shortName(street), "types", array("route")));
        a.add(obj("long_name", sublocality, "short_name", sublocality, "types", array("political", "sublocality", "sublocality_level_1")));
        a.add(obj("long_name", c.locality, "short_name", c.locality, "types", array("locality", "political")));
        a.add(obj("long_name", c.locality, "short_name", c.locality, "types", array("administrative_area_level_2", "political")));
        a.add(obj("long_name", c.state, "short_name", c.stateShort, "types", array("administrative_area_level_1", "political")));
        a.add(obj("long_name", c.country, "short_name", c.countryShort, "types", array("country", "political")));
        return a;
    }

    private static String formatted(String street, String number, String sublocality) {
        City c = data.city;
        return shortName(street) + ", " + number + " - " + sublocality + ", " + c.locality + " - " + c.stateShort + ", " + c.country;
    }

    private static String shortName(String street) {
        for (Street s : data.streets) if (s.name.equals(street)) return s.shortName;
        return street;
    }

    private static JsonArray array(String... values) {
        JsonArray a = new JsonArray();
        for (String v : values) a.add(v);
        return a;
    }
}
