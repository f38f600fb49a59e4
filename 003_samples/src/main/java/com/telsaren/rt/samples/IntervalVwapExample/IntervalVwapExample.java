/*
 * A command-line sample that reads one authentication properties file and one or more symbol
 * properties files, builds an RT_Consumer and a list of RT_Requests from them, then connects,
 * enables the interval VWAP feature, subscribes every request and dispatches forever. main parses
 * arguments twice, sets up a timestamped log file shared by this class's logger and the
 * com.telsaren.rt library logger, loads the field map into a static field, then constructs the
 * example and calls run. AuthOption and SymbolOption turn files into consumer and request objects
 * and also write the help text for their keys. The shared message handler cancels a subscription
 * on an error or a closed message.
 */
package com.telsaren.rt.samples.IntervalVwapExample;

import com.telsaren.rt.MessageHandler;
import com.telsaren.rt.RT_Consumer;
import com.telsaren.rt.RT_FieldMap;
import com.telsaren.rt.RT_IntervalVwapFeature;
import com.telsaren.rt.RT_IntervalVwapFeatureOptions;
import com.telsaren.rt.RT_Message;
import com.telsaren.rt.RT_Request;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.UnknownHostException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.security.auth.login.LoginException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.xml.sax.SAXException;

public class IntervalVwapExample {

  /**
   * main falls back to this only when -fieldmap is absent.
   */
  private static final String FIELD_MAP_DEFAULT = "./etc/rt_fields.xml"; // default path for field map

  /**
   * Holds the property keys of the -auth file and turns that file into an RT_Consumer; the same
   * constants also feed the help text, so a renamed key changes both.
   */
  private static class AuthOption {

    private static final String CONNECTION_TYPE_PROPERTY = "connectionType"; // one of
                                                                             // ConnectionType
                                                                             // values
    private static final String HOST_PROPERTY = "host"; // host for both otp and oauth
    /**
     * port is read only by the OAUTH branch, the OTP_* keys only by OTP, and OAUTH_PATH only by
     * OAUTH; WORKSTATION reads none of them.
     */
    private static final String PORT_PROPERTY = "port";
    private static final String USERNAME_PROPERTY = "username";
    private static final String OTP_PATH_PROPERTY = "otpPath";
    private static final String OTP_IDENTIFIER_PROPERTY = "otpIdentifier";
    private static final String OAUTH_PATH_PROPERTY = "oauthPath";

    /**
     * Constant names must match the connectionType value exactly, case included, because the value
     * goes through valueOf.
     */
    enum ConnectionType {
      WORKSTATION, OTP, OAUTH;
    }

    /**
     * Builds a consumer from a properties file whose connectionType selects the login mode.
     * Missing or unreadable files become IllegalArgumentException. The input stream is closed
     * once read.
     */
    public static RT_Consumer makeConsumerFromProperties(String authPath) {
      FileInputStream authPathFile = null;
      try {
        // Opening the file apart from loading it gives a missing file its own message, separate
        // from a read failure.
        authPathFile = new FileInputStream(authPath);
      } catch (FileNotFoundException e) {
        throw new IllegalArgumentException(
            "Unable to find authentication properties file: " + authPath + ", exception: "
                + e.getMessage());
      }

      Properties authProp = new Properties();
      try (FileInputStream in = authPathFile) {
        authProp.load(in);
      } catch (IOException e) {
        throw new IllegalArgumentException(
            "Unable to load authentication properties file " + authPath + ", exception: "
                + e.getMessage());
      }
      RT_Consumer consumer = null;
      logger.log(Level.INFO,
          "Parsed auth configuration file:" + authPath + "\n" + authProp.toString());

      // connectionType has no default: a missing key passes null to valueOf, which throws
      // NullPointerException, and an unknown value such as "otp" throws IllegalArgumentException.
      String connectionType = authProp.getProperty(CONNECTION_TYPE_PROPERTY);
      // host, port and username default to null and are passed on unchecked; which of them a mode
      // actually needs is enforced only by the consumer constructors.
      String host = authProp.getProperty(HOST_PROPERTY, null);
      String port = authProp.getProperty(PORT_PROPERTY, null);
      String username = authProp.getProperty(USERNAME_PROPERTY, null);
      // The switch has a case for each of the three constants, so every valid connectionType
      // assigns consumer.
      switch (ConnectionType.valueOf(connectionType)) {
        case WORKSTATION: {
          consumer = RT_Consumer.newWorkstationInstance();
          break;
        }
        
        case OTP: {
          String otpIdentifiter = authProp.getProperty(OTP_IDENTIFIER_PROPERTY);
          String otpPath = authProp.getProperty(OTP_PATH_PROPERTY);
          // port is not used in OTP mode; the two nulls and false fill constructor slots that this
          // sample leaves unset.
          consumer = new RT_Consumer(host, username,
              otpIdentifiter, null, null, otpPath, false);
          break;
        }
        case OAUTH: {
          String oauthPath = authProp.getProperty(OAUTH_PATH_PROPERTY);
          // Integer.valueOf throws NumberFormatException when port is missing or not a number;
          // "6681" becomes 6681.
          consumer = new RT_Consumer(username, oauthPath, host, Integer.valueOf(port),
              RT_Consumer.OAuth2Flow.CONFIDENTIAL_CLIENT);
          break;
        }
      }
      return consumer;
    }

    /**
     * Builds the text shown under -auth in the help output; main calls it while defining options,
     * before any file is read.
     */
    public static String printUsage() {
      String options = String.join("\n", "Auth Configuration Properties Key List:",
          CONNECTION_TYPE_PROPERTY + ": connection type one of: " + Arrays
              .asList(ConnectionType.values()));
      options += "\n" + String.join("\n",
          "---Below is required for " + ConnectionType.OTP.toString() + "---",
          HOST_PROPERTY + ": host to connect to",
          USERNAME_PROPERTY + ": in format <user>-<serial>",
          OTP_IDENTIFIER_PROPERTY + ": otp identifier",
          OTP_PATH_PROPERTY + ": path to <otp identifier>.data file");
      options += "\n" + String.join("\n", "---Below is required for OAuth"
              + " (only " + RT_Consumer.OAuth2Flow.CONFIDENTIAL_CLIENT.toString()
              + " currently supported)---", HOST_PROPERTY + ": same property and value as required for OTP",
          PORT_PROPERTY + ": port to connect to",
          OAUTH_PATH_PROPERTY + ": path to (including file name) of json web key");
      String workstationExample = String.join("\n",
          "Example " + ConnectionType.WORKSTATION.toString() + " auth configuration:",
          CONNECTION_TYPE_PROPERTY + "=" + ConnectionType.WORKSTATION.toString());

      String otpExample = String.join("\n",
          "Example " + ConnectionType.OTP.toString() + " auth configuration:",
          CONNECTION_TYPE_PROPERTY + "=" + ConnectionType.OTP.toString(),
          HOST_PROPERTY + "=api-stage.vendor.example", USERNAME_PROPERTY + "=username-serial",
          OTP_IDENTIFIER_PROPERTY + "=AAAA", OTP_PATH_PROPERTY + "=/path/to/AAAA.data"
      );
      String oauthExample = String.join("\n",
          "Example " + ConnectionType.OAUTH.toString() + " auth configuration:",
          CONNECTION_TYPE_PROPERTY + "=" + ConnectionType.OAUTH.toString(),
          HOST_PROPERTY + "=api-stage.vendor.example", PORT_PROPERTY + "=6681",
          USERNAME_PROPERTY + "=username-serial",
          OAUTH_PATH_PROPERTY + "=/path/to/including/name/of/jwk/file");
      // The leading empty element puts a separator before the first block, so ["", "A", "B"]
      // becomes "\n***\nA\n***\nB" and the text starts on its own line after the option
      // description.
      return String.join("\n***\n", "", options, workstationExample, otpExample, oauthExample);
    }
  }

  /**
   * Holds the keys of one symbol properties file and turns that file into a single RT_Request.
   */
  private static class SymbolOption {

    private static final String SERVICE_DEFAULT = "FDS1";
    private static final String SERVICE_PROPERTY = "service";
    private static final String SYMBOL_PROPERTY = "symbol";
    /**
     * Used only in the help text; the parser reaches the same false default through
     * Boolean.valueOf.
     */
    private static final boolean SNAPSHOT_DEFAULT = false;
    private static final String SNAPSHOT_PROPERTY = "snapshot";
    private static final String START_DATE_TIME_PROPERTY = "startDateTime";
    private static final String END_DATE_TIME_PROPERTY = "endDateTime";

    public static RT_Request makeRequestFromProperties(String symbolPath) {
      FileInputStream symbolPathFile = null;
      try {
        symbolPathFile = new FileInputStream(symbolPath);
      } catch (FileNotFoundException e) {
        throw new IllegalArgumentException(
            "Unable to find symbol properties file: " + symbolPath + ", exception: "
                + e.getMessage());
      }

      Properties symbolProp = new Properties();
      try (FileInputStream in = symbolPathFile) {
        symbolProp.load(in);
      } catch (IOException e) {
        throw new IllegalArgumentException(
            "Unable to load symbol properties files " + symbolPath + ", exception: "
                + e.getMessage());
      }
      logger.log(Level.INFO,
          "Parsed symbol configuration file:" + symbolPath + "\n" + symbolProp.toString());

      // service falls back to FDS1 when the key is absent.
      String service = symbolProp.getProperty(SERVICE_PROPERTY, SERVICE_DEFAULT);
      // The symbol has no default: a file without it fails like an unreadable one.
      String symbol = symbolProp.getProperty(SYMBOL_PROPERTY);
      if (symbol == null) {
        throw new IllegalArgumentException(
            "No " + SYMBOL_PROPERTY + " in symbol properties file " + symbolPath);
      }
      // Boolean.valueOf yields true only for "true" in any case, so a missing key or a value such
      // as "yes" both mean a streaming, non-snapshot request.
      boolean snapshot = Boolean.valueOf(symbolProp.getProperty(SNAPSHOT_PROPERTY));
      String startDateTime = symbolProp.getProperty(START_DATE_TIME_PROPERTY, null);
      String endDateTime = symbolProp.getProperty(END_DATE_TIME_PROPERTY, null);

      RT_Request request = new RT_Request(service, symbol, snapshot);
      // IVWAP options are attached only when startDateTime is present; endDateTime may be null and
      // is passed as is, and an endDateTime without a start is ignored.
      if (startDateTime != null) {
        RT_IntervalVwapFeatureOptions intervalVwapFeatureOptions = new RT_IntervalVwapFeatureOptions(
            startDateTime, endDateTime);
        request.setFeatureOptions(intervalVwapFeatureOptions);
      }

      return request;
    }

    /**
     * Help text for -symbol, laid out with the same leading separator as the auth usage.
     */
    public static String printUsage() {
      String options = String.join("\n", "Symbol Configuration Properties Key List:",
          SERVICE_PROPERTY + ": service, if omitted default is " + SERVICE_DEFAULT,
          SYMBOL_PROPERTY + ": symbol, e.g. FDS-USA",
          SNAPSHOT_PROPERTY
              + ": snapshot, true if request is snapshot only else false, if omitted default is "
              + SNAPSHOT_DEFAULT);
      options += "\n" + String.join("\n",
          "---Below options are optional and should be provided if making IVWAP request---",
          START_DATE_TIME_PROPERTY + ": start date time of IVWAP interval, format: yyyyMMddHHmmss",
          END_DATE_TIME_PROPERTY + ": end date time of IVWAP interval, if omitted default is provided, format: yyyyMMddHHmmss");
      String ivwapUsage = String.join("\n", "Example request with ivwap options:",
          SERVICE_PROPERTY + "=" + "FDS1", SYMBOL_PROPERTY + "=FDS-USA",
          SNAPSHOT_PROPERTY + "=" + SNAPSHOT_DEFAULT,
          START_DATE_TIME_PROPERTY + "=20230731000000", END_DATE_TIME_PROPERTY + "=20230801000000"
      );
      String ivwapUsageWithDefaultEnd = String.join("\n",
          "Example request with ivwap options using default end by omitting "
              + END_DATE_TIME_PROPERTY + ":",
          SERVICE_PROPERTY + "=" + "FDS1", SYMBOL_PROPERTY + "=FDS-USA",
          SNAPSHOT_PROPERTY + "=" + SNAPSHOT_DEFAULT,
          START_DATE_TIME_PROPERTY + "=20230731000000"
      );
      String nonIvwapUsage = String.join("\n",
          "Example non-ivwap request:", SERVICE_PROPERTY + "=" + "FDS1",
          SYMBOL_PROPERTY + "=FDS-USA", SNAPSHOT_PROPERTY + "=true");

      return String.join("\n***\n", "", options, ivwapUsage, ivwapUsageWithDefaultEnd,
          nonIvwapUsage);
    }

  }

  /**
   * Static so the nested classes and the handler can log through it; main attaches the log file
   * handler and sets its level.
   */
  private static final Logger logger = Logger.getLogger("IntervalVwapExample");

  /**
   * Assigned once by the constructor and used only in run.
   */
  private RT_Consumer consumer;
  private static RT_FieldMap map;
  /**
   * Replaced wholesale by the constructor; run requests its entries in list order.
   */
  ArrayList<RT_Request> requests = new ArrayList<>();
  /**
   * Filled by run with the subscription returned for each request, in the same order as requests.
   */
  ArrayList<RT_Consumer.Subscription> subscriptions = new ArrayList<>();

  /**
   * Logs every message, then cancels the subscription on an error or a closed stream; the error
   * check runs first, and all other messages are only logged.
   */
  private final MessageHandler msgHandler = new MessageHandler() {
    @Override
    public void onMessage(RT_Consumer.Subscription sub, RT_Message msg) {
      logger.log(Level.INFO, "Subscription [" + sub + "] Message:\n" + msg);

      if (msg.isError()) {
        logger.log(Level.WARNING,
            "Message handler cancelling subscription [" + sub + "] due to error: " + msg
                .getError() + ", " + msg.getErrorDescription());
        sub.cancel();
        return;
      }

      if (msg.isClosed()) {
        logger.log(Level.INFO,
            "Message handler cancelling subscription [" + sub + "] because message stream is closed.");
        sub.cancel();
        return;
      }
    }
  };

  /**
   * Steps run in a fixed order: connect, enable the IVWAP feature, subscribe, dispatch. A failed
   * connect or enable logs and returns before any request is sent.
   */
  private void run() {

    logger.log(Level.INFO, "Connecting consumer...");
    try {
      consumer.connect();
    } catch (UnknownHostException e) {
      logger.log(Level.SEVERE, "Error resolving host: " + e.getMessage());
      e.printStackTrace();
      return;
    } catch (LoginException e) {
      logger.log(Level.SEVERE, "Error with credentials: " + e.getMessage());
      e.printStackTrace();
      return;
    } catch (IOException e) {
      logger.log(Level.SEVERE, "Error connecting to server: " + e.getMessage());
      e.printStackTrace();
      return;
    }

    // The IVWAP feature must be enabled on the consumer before IVWAP requests are made.
    logger.log(Level.INFO, "Enabling RT_IntervalVwapFeature...");
    RT_IntervalVwapFeature ivwapFeature = new RT_IntervalVwapFeature();
    if (!consumer.enable(ivwapFeature)) {
      logger.log(Level.SEVERE, "Error enabling IVWAP Feature");
      return;
    }

    for (RT_Request req : requests) {
      logger.log(Level.INFO, "Making request for " + req);
      subscriptions.add(consumer.request(req, msgHandler));
    }

    logger.log(Level.INFO, "Dispatching...");
    // The loop has no exit, so run never returns normally once dispatching begins and the process
    // runs until it is stopped.
    while (true) {
      consumer.dispatch();
    }
  }

  /**
   * The consumer is built before any symbol file is read, so a bad auth file fails first; any bad
   * symbol file aborts construction with IllegalArgumentException.
   */
  public IntervalVwapExample(String authPath, String[] symbolPaths) {
    RT_Consumer consumer = AuthOption.makeConsumerFromProperties(authPath);
    ArrayList<RT_Request> requests = new ArrayList<>();
    for (String symbolPath : symbolPaths) {
      requests.add(SymbolOption.makeRequestFromProperties(symbolPath));
    }

    // Fields are set only after every request has been built.
    this.consumer = consumer;
    this.requests = requests;

  }

  public static void main(String[] args) {
    Options options = new Options();
    Option helpOption = Option.builder("help").argName("h").desc("print options").build();
    options.addOption(helpOption);

    CommandLineParser parser = new DefaultParser();
    CommandLine cmd = null;
    try {
      // This first parse knows only -help, so any other option makes it throw; cmd then stays null
      // and help is printed only when -help is given without other options.
      cmd = parser.parse(options, args);
    } catch (ParseException e) {
      // throw away for parsing help option and ensure help printed
    }

    Option logLevelOption = Option.builder("log").desc(
            "Log level:\n" + String.join("\n",
                Level.INFO.getName(),
                Level.SEVERE.getName(),
                Level.WARNING.getName(),
                Level.FINE.getName(),
                Level.ALL.getName(),
                Level.CONFIG.getName(),
                Level.FINER.getName(),
                Level.FINEST.getName(),
                Level.OFF.getName()
            ))
        .numberOfArgs(1)
        .build();
    Option fieldMapOption = Option.builder("fieldmap")
        .desc("path to map of fields in messages")
        .numberOfArgs(1)
        .build();
    Option authPathOption = Option.builder("auth")
        .desc("configuration file for authentication\n" + AuthOption.printUsage())
        .numberOfArgs(1)
        .required()
        .build();
    Option symbolPathOption = Option.builder("symbol")
        .desc("list of configuration files for symbols to be requested, separated by ','\n"
            + SymbolOption.printUsage())
        .numberOfArgs(Option.UNLIMITED_VALUES)
        .valueSeparator(',')
        .required()
        .build();
    options.addOption(logLevelOption);
    options.addOption(fieldMapOption);
    options.addOption(authPathOption);
    options.addOption(symbolPathOption);

    // Checking help before the full parse means -help works without the required -auth and
    // -symbol.
    if (cmd != null && cmd.hasOption(helpOption)) {
      HelpFormatter helpFormatter = new HelpFormatter();
      helpFormatter.printHelp("IntervalVwapExample.jar", options);
      return;
    }

    try {
      // A missing -auth or -symbol makes this parse throw, and the RuntimeException ends the
      // program before logging or the field map are set up.
      cmd = parser.parse(options, args);
    } catch (ParseException e) {
      throw new RuntimeException(e);
    }

    System.out.println("----------");
    System.out.println("Startup Options:");
    for (Option op : cmd.getOptions()) {
      System.out.println(op.getOpt() + ": " + op.getValuesList());
    }
    System.out.println("----------");

    Logger libLogger = Logger.getLogger("com.telsaren.rt");
    try {
      DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");
      // The name joins the full class name with a timestamp, giving for example
      // "...IntervalVwapExample20230731-120000.log" in the working directory.
      FileHandler fh = new FileHandler(
          IntervalVwapExample.class.getName() + formatter.format(LocalDateTime.now()) + ".log");
      fh.setFormatter(new SimpleFormatter());
      logger.addHandler(fh);
      // Both loggers share the one file handler and stop forwarding to parent handlers, so log
      // output leaves the console; if opening the file fails, both keep their parent handlers.
      logger.setUseParentHandlers(false);

      libLogger.addHandler(fh);
      libLogger.setUseParentHandlers(false);
    } catch (IOException e) {
      System.err.println("Error opening log file: " + e);
      e.printStackTrace();
    }
    if (cmd.hasOption(logLevelOption)) {
      // Level.parse accepts names such as FINE or a numeric value, and throws
      // IllegalArgumentException for anything else; the level applies to both loggers.
      Level level = Level.parse(cmd.getOptionValue(logLevelOption));
      logger.setLevel(level);
      libLogger.setLevel(level);
      System.out.println("Log level set to:" + level);
    }

    String fieldmap = FIELD_MAP_DEFAULT;
    if (cmd.hasOption(fieldMapOption)) {
      fieldmap = cmd.getOptionValue(fieldMapOption);
    }
    try {
      // The field map is loaded before any connection, so a missing or malformed file ends main
      // without connecting; the SAXException path prints a stack trace but logs nothing.
      map = new RT_FieldMap(fieldmap);
    } catch (IOException e) {
      logger.log(Level.SEVERE, "Error opening field map file: " + fieldmap);
      e.printStackTrace();
      return;
    } catch (SAXException e) {
      e.printStackTrace();
      return;
    }

    String authPath = cmd.getOptionValue(authPathOption);
    // One -symbol flag takes any number of values, separated by spaces or ',', and each value is read
    // as a separate properties file path.
    String[] symbolPaths = cmd.getOptionValues(symbolPathOption);

    // Property-file problems surface here as IllegalArgumentException and end main.
    IntervalVwapExample example = new IntervalVwapExample(authPath, symbolPaths);

    example.run();
  }

}
