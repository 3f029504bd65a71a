// Backend stand-in (not the vendor's server): one HTTP answer of the stand-in server.
package backend;

import java.nio.charset.StandardCharsets;

public final class Reply {
  public final int status;
  public final String type;
  public final byte[] body;

  public Reply(int status, String type, byte[] body) {
    this.status = status;
    this.type = type;
    this.body = body;
  }

  public static Reply json(int status, String body) {
    return new Reply(status, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
  }

  public static Reply text(int status, String type, String body) {
    return new Reply(status, type, body.getBytes(StandardCharsets.UTF_8));
  }
}
