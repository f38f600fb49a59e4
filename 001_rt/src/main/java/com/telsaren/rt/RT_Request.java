package com.telsaren.rt;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Contains specific information regarding a client request.
 */
public final class RT_Request {

  /**
   * Version of the request wire layout.
   */
  static final int RT_REQ_VERSION = 1;
  private static final Charset ASCII_CHARSET = Charset.forName("US-ASCII");
  /** The Logger. */
  private static final Logger logger = Logger.getLogger("com.telsaren.rt");
  /** The service. */
  private final String service;
  /** The key. */
  private final String key;
  /** The options string. */
  private String options;
  /** The authentication token. */
  private final byte[] authToken;
  /** The type of this request. */
  private final ReqType reqType;

  static enum ReqType {
    REQUEST_TYPE_WATCH((byte) 1),
    REQUEST_TYPE_SNAP((byte) 2),
    REQUEST_TYPE_CANCEL((byte) 3),
    REQUEST_TYPE_LOGIN((byte) 4),
    REQUEST_TYPE_LOGOUT((byte) 5),
    ;
    private final byte value;
    private ReqType(byte v) { this.value = v; }
    public byte getVal() { return value; }
  }

  static enum SymbolType {
    SYMBOL_TYPE_UNKNOWN((byte) 0),
    SYMBOL_TYPE_NATIVE((byte) 1),
    SYMBOL_TYPE_CUSIP((byte) 2),
    SYMBOL_TYPE_ISIN((byte) 3),
    SYMBOL_TYPE_SEDOL((byte) 4),
    ;
    private final byte value;
    private SymbolType(byte v) { this.value = v; }
    public byte getVal() { return value; }
  }

  static enum FeatureOptionsType {
    IVWAP(RT_IntervalVwapFeatureOptions.class.getName()),
    ;
    private final String value;
    private FeatureOptionsType(String v) { this.value = v; }
    public String getVal() { return value; }
  }

  private Map<FeatureOptionsType, RT_FeatureOptions> featureOptions = new HashMap<>();
  private List<Integer> tags;
  /**
   * Always unknown here, so the symbol type byte sent is always 0.
   */
  private final SymbolType symbolType = SymbolType.SYMBOL_TYPE_UNKNOWN;
  private boolean mBypassFilters;

  /**
   * Shared cancel request. It uses the private constructor, which skips the null checks the public
   * constructors apply.
   */
  static final RT_Request CANCEL_REQUEST =
      new RT_Request("", "", new byte[0], "", ReqType.REQUEST_TYPE_CANCEL);

  /**
   * Instantiates a new request for a given service and key.
   * if the key contains ',', it's considered to contain multiple keys.
   *
   * @param service the service
   * @param key the key
   */
  public RT_Request(String service, String key) {
    this(service, key, false, "", "");
  }

  /**
   * Instantiates a new request for a given service and key.
   * If snapshot is true, the request is for a snapshot, otherwise for an update.
   * if the key contains ',', it's considered to contain multiple keys.
   *
   * @param service the service
   * @param key the key
   * @param snapshot the snapshot
   */
  public RT_Request(String service, String key, boolean snapshot) {
    this(service, key, snapshot, "", "");
  }

  /**
   * Instantiates a new request for a given service and key.
   * If snapshot is true, the request is for a snapshot, otherwise for an update.
   * if the key contains ',', it's considered to contain multiple keys.
   *
   * @param service the service
   * @param key the key
   * @param snapshot the snapshot
   * @param authToken the authentication token
   */
  public RT_Request(String service, String key, boolean snapshot, String authToken) {
    this(service, key, snapshot, authToken, "");
  }

  /**
   * Instantiates a new request for a given service and key.
   * If snapshot is true, the request is for a snapshot, otherwise for a streaming update.
   * if the key contains ',', it's considered to contain multiple keys.
   * @param service the service
   * @param key the key
   * @param snapshot the snapshot
   * @param authToken the authentication token
   * @param options the request options string
   */
  public RT_Request(String service, String key, boolean snapshot, String authToken, String options) {
    if (service == null) {
      throw new NullPointerException("service cannot be null");
    }

    if (key == null) {
      throw new NullPointerException("key cannot be null");
    }

    if (options == null) {
      throw new NullPointerException("options cannot be null");
    }

    if (authToken == null) {
      throw new NullPointerException("authToken cannot be null");
    }
    this.service = service;
    this.key = key;
    this.reqType = snapshot ? ReqType.REQUEST_TYPE_SNAP : ReqType.REQUEST_TYPE_WATCH;
    // The token is stored as ASCII bytes. Characters outside ASCII are replaced by the charset's
    // substitute byte.
    this.authToken = authToken.getBytes(ASCII_CHARSET);
    this.options = options;
  }

  /**
   * Instantiates a new request given a service, key, authToken, options, and request type.
   * @param service the service
   * @param key the key
   * @param authToken the authentication token
   * @param options the options string
   * @param reqType the request type
   */
  private RT_Request(String service, String key, byte[] authToken, String options,
      ReqType reqType) {
    this.service = service;
    this.key = key;
    this.options = options;
    this.authToken = authToken;
    this.reqType = reqType;
  }

  /**
   * Gets the login request to establish an authenticated session.
   *
   * @param authToken the authentication token
   * @param versionLabel the version label
   * @param key the key
   * @return the login request
   */
  static RT_Request getLoginRequest(byte[] authToken, String versionLabel, String key) {
    return new RT_Request("LOGIN", key, authToken, versionLabel, ReqType.REQUEST_TYPE_LOGIN);
  }

  /**
   * Gets the service.
   *
   * @return the service
   */
  public String getService() {
    return service;
  }

  /**
   * Gets the key.
   *
   * @return the key
   */
  public String getKey() {
    return key;
  }

  /**
   * Gets the options.
   *
   * @return the options
   */
  public String getOptions() {
    return options;
  }

  /**
   * Sets the options.
   *
   * @param opts the new options
   */
  public void setOptions(String opts) {
    options = opts;
  }

  /**
   * Gets the feature options.
   *
   * @param featureType the feature type
   * @return the feature options
   */
  public RT_FeatureOptions getFeatureOptions(FeatureOptionsType featureType) {
    if (featureType == null) {
      throw new NullPointerException("featureType cannot be null");
    }

    return featureOptions.get(featureType);
  }

  /**
   * Adds feature options to the request.
   *
   * @param options the feature options
   */
  public void setFeatureOptions(RT_FeatureOptions options) {
    if (options == null) {
      throw new NullPointerException("options cannot be null");
    }

    // Every feature options object is stored under IVWAP, the only type defined, so a later call
    // replaces the earlier one.
    featureOptions.put(FeatureOptionsType.IVWAP, options);
  }

  /**
   * Gets the auth token.
   *
   * @return the auth token
   */
  public String getAuthToken() {
    return new String(authToken);
  }

  /**
   * Checks if is snapshot.
   *
   * @return true, if is snapshot
   */
  public boolean isSnapshot() {
    return reqType == ReqType.REQUEST_TYPE_SNAP;
  }

  /**
   * Get the String representation of this request object.
   * <br>
   * Request is represented in following format:
   *  <pre>{@code REQ(K:<key> S:<service> snap:<bool> o:<options> a:***)}</pre>
   * The authentication token itself is never shown; {@code a:***} only tells that one is set.
   */
  @Override
  public String toString() {
    StringBuilder s = new StringBuilder("REQ(K:");
    s.append(getKey()).append(" S:").append(getService()).append(" snap:");
    s.append(isSnapshot());

    if (getOptions().length() > 0) {
      s.append(" o:").append(getOptions());
    }
    if (getAuthToken().length() > 0) {
      s.append(" a:***");
    }
    s.append(')');
    return s.toString();
  }

  /**
   * Checks whether the key in the request contains multiple keys.
   * @return true if contains more than one key.
   */
  public boolean isExtendedRequest() {
    // Any comma makes a request extended, even a trailing one or one with no second symbol.
    return key.indexOf(',') != -1;
  }

  /**
   * Byte count of the serialized form. It relies on each length equalling the ASCII byte count,
   * which holds for single-byte characters. For example, service "FDS1", key "A,B", empty options
   * and token, and two tags give 4+3+0+0+16+8 = 31.
   */
  int size() {
    int extra_bytes = 14;
    // The extended form reads tags, which must have been set through setTags, or this throws a
    // NullPointerException.
    if (isExtendedRequest()) {
      // 16: type(1),symbolType(1),service(2),key(4),options(2),authToken(2),symbolTags(4)
      extra_bytes = 16 + tags.size() * 4;
    }
    return service.length() + key.length()
        + options.length() + authToken.length
        + extra_bytes; // tag(4),type(1),symbolType(1),service(2),key(2),options(2),authToken(2)
  }

  void serialize(int tag, ByteBuffer buf) {
    final int before;
    before = buf.position();
    if (isExtendedRequest()) {
      logger.severe("Wrong serialize method is called. Please use extended serialize method instead.");
      return;
    }
    buf.putInt(tag);
    buf.put(reqType.getVal());
    buf.put(symbolType.getVal());
    // Lengths are written as shorts, so a field longer than 32767 characters wraps and no longer
    // matches the bytes that follow.
    buf.putShort((short) service.length());
    buf.put(service.getBytes(ASCII_CHARSET));
    buf.putShort((short) key.length());
    buf.put(key.getBytes(ASCII_CHARSET));
    buf.putShort((short) options.length());
    buf.put(options.getBytes(ASCII_CHARSET));
    buf.putShort((short) authToken.length);
    buf.put(authToken);
    assert (buf.position() - before) == size();
  }

  void serializeExtended(ByteBuffer buf) {
    final int before;
    before = buf.position();
    if (!isExtendedRequest()) {
      logger.severe("Wrong serialize method is called. Please use regular serialize method instead.");
      return;
    }
    // Locks the same monitor as setTags so the tag count and tag values come from one list.
    synchronized (this) {
      buf.putInt(tags.size());
      for (int t : tags) {
        buf.putInt(t);
      }
    }
    buf.put(reqType.getVal());
    buf.put(symbolType.getVal());
    buf.putShort((short) service.length());
    buf.put(service.getBytes(ASCII_CHARSET));
    // The extended key length is an int, unlike the other fields, because combined keys can be
    // long. This is why the extended header is 2 bytes larger.
    buf.putInt(key.length());
    buf.put(key.getBytes(ASCII_CHARSET));
    buf.putShort((short) options.length());
    buf.put(options.getBytes(ASCII_CHARSET));
    buf.putShort((short) authToken.length);
    buf.put(authToken);
    assert (buf.position() - before) == size();
  }

  /**
   * Decodes the key to retrieve all of the symbols.
   * The object returned can be used to change the symbols requested.
   * @param key the full key to decode
   * @return the list of keys as a List<String> object
   */
  public static List<String> decodeKey(String key) {
    if (key.isEmpty()) {
      logger.warning("Trying to decode empty key!");
      return new ArrayList<>();
    }
    List<String> keys = new ArrayList<>();
    int requestedSymbolCount = 0;
    int begin = 0;
    int keyLen = key.length();
    char ch;
    for (int i = 0; i < keyLen; i++) {
      ch = key.charAt(i);
      // The last character also ends a symbol, so a key without a trailing comma still yields its
      // final symbol. For example, "A, ,B" counts 3 requested and keeps 2.
      if (ch == ',' || i == keyLen - 1) {
        requestedSymbolCount++;
        // At the last character that is not a comma, end is the full length, so that character is
        // kept.
        int end = (ch == ',') ? i : keyLen;
        if (end > begin) {
          String symbol = key.substring(begin, end).trim();
          if (!symbol.isEmpty()) {
            keys.add(symbol);
          }
        }
        // Move to next status
        begin = i + 1;
      }
    }

    int validSymbolCount = keys.size();
    // Only empty entries make the kept count smaller. Duplicates are kept, despite the log text.
    if (validSymbolCount < requestedSymbolCount) {
      logger.warning("Duplicate or empty symbols found. Number of requested symbols: "
          + requestedSymbolCount
          + ", Number of valid symbols: "
          + validSymbolCount
          );
    }

    if (keys.isEmpty()) {
      logger.warning("There is no valid key found in key field!");
    }

    return keys;
  }

  /**
   * Encodes a list of keys into an extended key string.
   *
   * @param keys the keys
   * @return the key as a String object
   */
  public static String encodeKey(List<String> keys) {
    // An empty list gives "". decodeKey gives an empty list for any key with no non-blank symbols,
    // so modifiedKey returns "" for such keys.
    if (keys.isEmpty()) {
      logger.warning("Trying to encode empty list of keys!");
      return "";
    }

    StringBuilder sbKey = new StringBuilder();
    for (String symbol : keys) {
      sbKey.append(symbol);
      sbKey.append(',');
    }
    // Removes the trailing comma added after the last symbol.
    sbKey.deleteCharAt(sbKey.length()-1);
    return sbKey.toString();
  }

  /**
   * Returns a reformatted extended key.  If the key doesn't need to be extended, it will be
   * encoded in the same manner that it was supplied.
   * @param key the key to transform
   * @return the transformed key
   */
  public static String modifiedKey(String key) {
    return encodeKey(decodeKey(key));
  }

  /**
   * Splits a request containing multiple keys into multiple non extended RT_Request.
   * Original request must have options and flags set.
   * @return the list of requests
   */
  public List<RT_Request> split() {
    // Each part becomes a plain streaming or snapshot request with the same service, token and
    // options. Tags, feature options and the bypass flag are not carried over.
    List<String> keys = decodeKey(key);
    if (keys.isEmpty()) {
      logger.warning("No valid keys found in the request! Failed to split the request!");
      // Null rather than an empty list when nothing valid remains, so callers must check.
      return null;
    }
    List<RT_Request> reqs = new ArrayList<>();
    for (String symbol : keys) {
      boolean snapshot = reqType == ReqType.REQUEST_TYPE_SNAP;
      RT_Request req = new RT_Request(service, symbol, snapshot, getAuthToken(), options);
      reqs.add(req);
    }
    return reqs;
  }

  /**
   * Sets tags.
   *
   * @param tagList the symbol tags
   */
  void setTags(List<Integer> tagList) {
    synchronized (this) {
      tags = tagList;
    }
  }

  boolean bypassFilters() {
    return mBypassFilters;
  }

  void bypassFilters(boolean val) {
    mBypassFilters = val;
  }
}
