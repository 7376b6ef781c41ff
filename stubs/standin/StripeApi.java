package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the Stripe API (a payment service that can't be had here): a plain HTTP server on
 * 127.0.0.1 answering the calls stripe-android's createToken and stripe-java's Customer.create,
 * Customer.retrieve and createCard make (POST /v1/tokens, POST /v1/customers, GET /v1/customers/ID,
 * POST /v1/customers/ID/cards). Tokens and cards are made from the card sent; customers are kept in
 * memory; no charge is ever made. The libraries reach it through com.stripe.Stripe.overrideApiBase.
 */
public class StripeApi {

	private static HttpServer server;
	private static final Map<String, JsonObject> tokens = new ConcurrentHashMap<>();
	private static final Map<String, JsonObject> customers = new ConcurrentHashMap<>();

	public static synchronized void start(int port) throws IOException {
		if (server != null) return;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/v1/", StripeApi::handle);
		server.start();
	}

	public static synchronized void stop() {
		if (server != null) server.stop(0);
		server = null;
	}

	/**
	 * No API key is read from the request, so calls without an Authorization header succeed here,
	 * where Stripe answers them with 401.
	 */
	private static void handle(HttpExchange ex) throws IOException {
		String[] path = ex.getRequestURI().getPath().substring(4).split("/");
		Map<String, String> form = TaxiService.form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		boolean post = ex.getRequestMethod().equals("POST");
		JsonObject customer = path.length > 1 && path[0].equals("customers") ? customers.get(path[1]) : null;
		if (post && path.length == 1 && path[0].equals("tokens")) {
			reply(ex, 200, token(form));
		} else if (post && path.length == 1 && path[0].equals("customers")) {
			String id = "cus_" + id();
			customer = new JsonObject();
			customer.addProperty("id", id);
			customer.addProperty("object", "customer");
			customer.addProperty("created", System.currentTimeMillis() / 1000);
			customer.addProperty("livemode", false);
			customer.addProperty("description", form.get("description"));
			customer.addProperty("email", form.get("email"));
			JsonObject sources = new JsonObject();
			sources.addProperty("object", "list");
			sources.add("data", new JsonArray());
			sources.addProperty("has_more", false);
			sources.addProperty("total_count", 0);
			sources.addProperty("url", "/v1/customers/" + id + "/sources");
			customer.add("sources", sources);
			if (form.get("source") != null && addCard(customer, form.get("source")) == null) {
				error(ex, 400, "No such token: " + form.get("source"));
				return;
			}
			customers.put(id, customer);
			reply(ex, 200, customer);
		} else if (customer == null) {
			error(ex, 404, path.length > 1 && path[0].equals("customers") ? "No such customer: " + path[1] : "Unrecognized request URL");
		} else if (!post && path.length == 2) {
			reply(ex, 200, customer);
		} else if (post && path.length == 3 && path[2].equals("cards")) {
			JsonObject card = addCard(customer, form.get("card"));
			if (card == null) error(ex, 400, "No such token: " + form.get("card"));
			else reply(ex, 200, card);
		} else {
			error(ex, 404, "Unrecognized request URL");
		}
	}

	/** A token holding the card built from the card[...] fields sent; it can be used once. */
	private static JsonObject token(Map<String, String> form) {
		// No Luhn, expiry or CVC check is made and card[cvc] and the address fields are dropped,
		// so any number gets a token with a brand guessed from its prefix, where Stripe answers an
		// invalid card with a card_error.
		String number = form.get("card[number]");
		JsonObject card = new JsonObject();
		card.addProperty("id", "card_" + id());
		card.addProperty("object", "card");
		card.addProperty("brand", brand(number));
		card.addProperty("last4", number.substring(number.length() - 4));
		card.addProperty("exp_month", Integer.valueOf(form.get("card[exp_month]")));
		card.addProperty("exp_year", Integer.valueOf(form.get("card[exp_year]")));
		card.addProperty("name", form.get("card[name]"));
		card.addProperty("funding", "unknown");
		JsonObject token = new JsonObject();
		token.addProperty("id", "tok_" + id());
		token.addProperty("object", "token");
		token.addProperty("type", "card");
		token.addProperty("created", System.currentTimeMillis() / 1000);
		token.addProperty("livemode", false);
		token.addProperty("used", false);
		token.add("card", card);
		tokens.put(token.get("id").getAsString(), card);
		return token;
	}

	/** Moves the token's card onto the customer; null when the token is unknown or used. */
	private static JsonObject addCard(JsonObject customer, String tokenId) {
		JsonObject card = tokenId == null ? null : tokens.remove(tokenId);
		if (card == null) return null;
		card.addProperty("customer", customer.get("id").getAsString());
		JsonObject sources = customer.getAsJsonObject("sources");
		sources.getAsJsonArray("data").add(card);
		sources.addProperty("total_count", sources.getAsJsonArray("data").size());
		if (!customer.has("default_source")) customer.addProperty("default_source", card.get("id").getAsString());
		return card;
	}

	private static String brand(String number) {
		if (number.startsWith("4")) return "Visa";
		if (number.matches("^(5[1-5]|2[2-7]).*")) return "MasterCard";
		if (number.matches("^3[47].*")) return "American Express";
		if (number.matches("^(6011|65|64[4-9]).*")) return "Discover";
		if (number.startsWith("35")) return "JCB";
		if (number.matches("^(30[0-5]|36|38).*")) return "Diners Club";
		return "Unknown";
	}

	private static String id() {
		return UUID.randomUUID().toString().replace("-", "").substring(0, 24);
	}

	private static void error(HttpExchange ex, int status, String message) throws IOException {
		JsonObject error = new JsonObject();
		error.addProperty("type", "invalid_request_error");
		error.addProperty("message", message);
		JsonObject body = new JsonObject();
		body.add("error", error);
		reply(ex, status, body);
	}

	private static void reply(HttpExchange ex, int status, JsonObject body) throws IOException {
		TaxiService.send(ex, status, "application/json", body);
		ex.close();
	}
}
