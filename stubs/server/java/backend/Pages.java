// Backend stand-in (not the vendor's server): images, the hosted card pages (AuthorizeOnlyCVV, TokenEx iframe), balances and static pages.
package backend;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.time.YearMonth;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

final class Pages {
  private static final Map<String, String> STATIC_PAGES = Map.of(
      "/privacy-policy/", "Privacy Policy", "/terms", "Terms and Conditions", "/faq", "Frequently Asked Questions",
      "/rewards/official-club-rules", "Official Rules");
  private static final Map<String, String> ISSUED = new LinkedHashMap<>();
  private static final SecureRandom RANDOM = new SecureRandom();

  private Pages() {
  }

  static Reply image(String name) throws IOException {
    BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
    int rgb = Color.HSBtoRGB(Math.floorMod(name.toLowerCase().hashCode(), 360) / 360f, 0.6f, 0.85f);
    for (int x = 0; x < 48; x++)
      for (int y = 0; y < 48; y++) img.setRGB(x, y, rgb);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(img, "png", out);
    return new Reply(200, "image/png", out.toByteArray());
  }

  static synchronized Reply page(String method, String path, Map<String, String> query, Map<String, String> headers, String body) {
    Map<String, String> in = new LinkedHashMap<>(query);
    in.putAll(String.valueOf(headers.get("content-type")).contains("json") ? Auth0.json(body) : Server.form(body));
    if (path.endsWith("/eCommerceUI/AuthorizeOnlyCVV")) return cardForm(in);
    if (path.endsWith("/eCommerceUI/CardAuthorizedCVV") && "POST".equals(method)) return cardResult(in);
    if (path.endsWith("/tokenxiframe/TokenX")) return tokenExFrame(in);
    if (path.endsWith("/tokenxiframe/Tokenize") && "POST".equals(method)) return tokenize(in);
    if (path.contains("/balances/")) return balances(in.get("accountNumber"));
    String title = STATIC_PAGES.get(path);
    return title == null ? null : html(title, "<p>" + title + " of the TruckSmart app.</p>");
  }

  private static Reply cardForm(Map<String, String> in) {
    StringBuilder hidden = new StringBuilder();
    in.forEach((k, v) -> hidden.append(input("hidden", k, v)));
    return html("Card details", "<form method=\"post\" action=\"CardAuthorizedCVV\">" + hidden
        + "<label>Name on card " + input("text", "NameOnCard", "") + "</label>"
        + "<label>Card number " + input("text", "CardNumber", "") + "</label>"
        + "<label>Expiration (MMYY) " + input("text", "ExpirationDate", "") + "</label>"
        + "<label>CVV " + input("text", "CVV", "") + "</label>"
        + "<button type=\"submit\">Authorize</button></form>");
  }

  private static Reply cardResult(Map<String, String> in) {
    String number = in.getOrDefault("CardNumber", "").replaceAll("[\\s-]", "");
    String exp = in.getOrDefault("ExpirationDate", "").replace("/", "");
    String name = in.getOrDefault("NameOnCard", "").trim();
    String brand = brand(number);
    String error = null;
    if (!number.matches("\\d{13,19}") || !luhn(number) || brand == null) error = "The card number is not valid.";
    else if (!exp.matches("(0[1-9]|1[0-2])\\d\\d")
        || YearMonth.of(2000 + Integer.parseInt(exp.substring(2)), Integer.parseInt(exp.substring(0, 2))).isBefore(YearMonth.now()))
      error = "The expiration date is not valid.";
    else if (!in.getOrDefault("CVV", "").matches(brand.equals("AMEX") ? "\\d{4}" : "\\d{3}")) error = "The CVV is not valid.";
    else if (name.isEmpty()) error = "The name on the card is required.";
    if (error != null) {
      Server.log("card declined: " + error);
      return html("Card declined", input("hidden", "Approved", "false") + input("hidden", "HostedCheckoutErrors", error)
          + "<p>" + esc(error) + "</p>");
    }
    String token = token(number);
    ISSUED.put(token, brand);
    Server.log("card approved: " + brand + " ending " + number.substring(number.length() - 4) + ", token " + token);
    return html("Card approved", input("hidden", "Approved", "true") + input("hidden", "HostedCheckoutErrors", "")
        + input("hidden", "CardType", brand) + input("hidden", "Expiration", exp) + input("hidden", "NameOnCard", name)
        + input("hidden", "Token", token) + "<p>" + brand + " ending " + number.substring(number.length() - 4) + " approved.</p>");
  }

  private static Reply tokenExFrame(Map<String, String> in) {
    for (String k : new String[] {"tokenExId", "timestamp", "tokenHmac", "tokenScheme", "origin"})
      if (in.getOrDefault(k, "").isEmpty()) return html("Card entry", "<p>Missing " + k + ".</p>");
    return html("Card entry", input("text", "cardNumber", "")
        + "<script>var tokenEx={iframe:{tokenize:function(){"
        + "fetch('Tokenize',{method:'POST',headers:{'Content-Type':'application/json'},body:JSON.stringify({tokenExId:"
        + Auth0.q(in.get("tokenExId")) + ",tokenScheme:" + Auth0.q(in.get("tokenScheme"))
        + ",data:document.getElementById('cardNumber').value})}).then(function(r){return r.text();}).then(function(t){"
        + "if(JSON.parse(t).error){Android.cardError(t);}else{Android.receivedCardToken(t);}});}}};"
        + "Android.tokenexLoaded();</script>");
  }

  private static Reply tokenize(Map<String, String> in) {
    String number = in.getOrDefault("data", "").replaceAll("[\\s-]", "");
    if (in.getOrDefault("tokenExId", "").isEmpty()) return Reply.json(400, "{\"error\":\"Missing tokenExId\"}");
    if (!number.matches("\\d{12,19}")) return Reply.json(200, "{\"error\":\"Invalid card number\"}");
    String token = token(number);
    ISSUED.put(token, "FLEET");
    Server.log("fleet card ending " + number.substring(number.length() - 4) + " tokenized as " + token);
    return Reply.json(200, "{\"characterCount\":" + number.length() + ",\"token\":" + Auth0.q(token) + ",\"referenceNumber\":"
        + Auth0.q(String.valueOf(ISSUED.size())) + ",\"tokenHMAC\":" + Auth0.q(Integer.toHexString(token.hashCode())) + "}");
  }

  private static Reply balances(String account) {
    Map<String, String> a = account == null ? null : Rest.memberSecure(account);
    if (a == null) return html("Balances", "<p>No account " + esc(String.valueOf(account)) + ".</p>");
    return html("Balances", "<p>" + esc(a.getOrDefault("FIRST_NAME", "") + " " + a.getOrDefault("LAST_NAME", "")) + ", account "
        + esc(account) + "</p><table><tr><td>Points</td><td id=\"points\">" + esc(a.getOrDefault("TOTAL_POINTS", "0"))
        + "</td></tr><tr><td>Showers</td><td id=\"showers\">" + esc(a.getOrDefault("TOTAL_SHOWERS", "0"))
        + "</td></tr><tr><td>Tier</td><td id=\"tier\">" + esc(a.getOrDefault("TIER_LEVEL_DESC", "")) + "</td></tr></table>");
  }

  /** First six and last four digits kept, the middle replaced by random letters. */
  private static String token(String number) {
    StringBuilder middle = new StringBuilder();
    for (int i = 10; i < number.length(); i++) middle.append((char) ('A' + RANDOM.nextInt(26)));
    return number.substring(0, 6) + middle + number.substring(number.length() - 4);
  }

  private static String brand(String n) {
    if (n.startsWith("4")) return "VISA";
    if (n.matches("5[1-5].*|2[2-7].*")) return "MC";
    if (n.matches("3[47].*")) return "AMEX";
    if (n.matches("6011.*|65.*")) return "DISC";
    return null;
  }

  private static boolean luhn(String n) {
    int sum = 0;
    for (int i = 0; i < n.length(); i++) {
      int d = n.charAt(n.length() - 1 - i) - '0';
      if (i % 2 == 1) d = d * 2 > 9 ? d * 2 - 9 : d * 2;
      sum += d;
    }
    return sum % 10 == 0;
  }

  private static String input(String type, String name, String value) {
    return "<input type=\"" + type + "\" id=\"" + esc(name) + "\" name=\"" + esc(name) + "\" value=\"" + esc(value) + "\"/>";
  }

  private static String esc(String s) {
    return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  private static Reply html(String title, String body) {
    return Reply.text(200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>"
        + esc(title) + "</title></head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>");
  }
}
