/*
 * Turns the command-line arguments of the TTS client into typed settings with Apache Commons CLI.
 * The option table is built once, when the object is created, and is shared by Parse and
 * PrintUsage. Parse reads each setting from the parsed command line and falls back to a constant
 * in Defaults when an option is absent. The getters only return what Parse stored, so Parse must
 * run first: until then the strings are null, the numbers zero and the flags false.
 */
package xaas.sample.tts.java.client;

import java.io.File;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.json.JSONObject;

public class ClientOptions {
    private String hostname;
    private String configFile;
    private String paramsFile;
    private String logFile;
    private boolean secure;
    private String audioSink;
    private String textInput;
    private long trxnTimeout;
    private long connectTimeout;
    private int iterations;
    private boolean batchMode;
    private boolean getVoices;
    private boolean useNtts;
    private String voiceName;
    private String voiceModel;

    /**
     * Filled by a field initializer, so the table exists before any constructor body runs;
     * buildOptions reads only constants, so running it this early is fine.
     */
    private Options options = buildOptions();

    /**
     * Long option names. Parse looks every option up by these strings, so changing one also
     * changes the double-dash flag users must type.
     */
    private class OptionNames
    {
        static final String HOSTNAME_OPT       = "hostname";
        static final String CONFIG_OPT         = "config";
        static final String PARAMS_OPT         = "params";
        static final String HELP_OPT           = "help";
        static final String INSECURE_OPT       = "insecure";
        static final String LOGFILE_OPT        = "logFile";
        static final String AUDIO_SINK_OPT     = "audioSink";
        static final String TEXT_INPUT_OPT     = "textInput";
        static final String TRXN_TIMEOUT_OPT   = "trxnTimeout";
        static final String CONNECT_TIMEOUT_OPT= "connectTimeout";
        static final String ITERATIONS_OPT     = "iterations";
        static final String BATCHMODE_OPT      = "batchMode";
        static final String GET_VOICES_OPT     = "voices";
        static final String USE_NEURAL_TTS_OPT = "ntts";
        static final String VOICE_NAME_OPT     = "voiceName";
        static final String VOICE_MODEL_OPT    = "voiceModel";

    }

    /**
     * Values used when an option is left off the command line. Parse turns the numeric ones into
     * strings to pass as getOptionValue defaults, then parses them back, so they must stay valid
     * decimal numbers.
     */
    private class Defaults
    {
        static final String SERVER = "tts.api.nuance.com:443";
        static final String CONFIG_FILE = "config.json";
        static final String PARAMS_FILE = "params.json";
        static final String LOG_FILE = "tts.log";
        static final String AUDIO_SINK = "microphone";
        static final long TRXN_TIMEOUT = 20000;
        static final long CONNECT_TIMEOUT = 3000;
        static final int ITERATIONS = 1;
        static final boolean BATCHMODE = false;
        static final boolean INSECURE = false;
        static final boolean USE_NEURAL_TTS = false;
        static final String VOICE_NAME = "";
        static final String VOICE_MODEL = "";
    }

    /**
     * Each option gets the same text for its argName and its long name. Options built with hasArg
     * take a value; the rest are flags whose only meaning is whether they are present. Several
     * short names have more than one letter, such as "ti", "tt", "ct", "ntts", "vn" and "vm".
     */
    private Options buildOptions() {
        final Options options = new Options();

        // initialise the member variable
        options.addOption(Option.builder("H").argName(OptionNames.HELP_OPT).required(false).longOpt(OptionNames.HELP_OPT).desc("Print this help information").build());
        // Case matters: "-h" takes a host:port value, while "-H" is the help flag.
        options.addOption(Option.builder("h").argName(OptionNames.HOSTNAME_OPT).hasArg().required(false).longOpt(OptionNames.HOSTNAME_OPT).desc("TTSaaS server URL host:port. Default: " + Defaults.SERVER).build());
        options.addOption(Option.builder("a").argName(OptionNames.AUDIO_SINK_OPT).hasArg().required(false).longOpt(OptionNames.AUDIO_SINK_OPT).desc("Audio sink to send audio to. Options are 'microphone' and path to audio file. Default: " + Defaults.AUDIO_SINK).build());
        options.addOption(Option.builder("ti").argName(OptionNames.TEXT_INPUT_OPT).hasArg().required(false).longOpt(OptionNames.TEXT_INPUT_OPT).desc("Text to vocalize. Only plain text is supported - use the params file for advanced vocalizations. Default: ").build());
        options.addOption(Option.builder("c").argName(OptionNames.CONFIG_OPT).hasArg().required(false).longOpt(OptionNames.CONFIG_OPT).desc("config file containing client credentials (client_id and\nclient_secret) and oauth server URL. Default: " + Defaults.CONFIG_FILE).build());
        options.addOption(Option.builder("p").argName(OptionNames.PARAMS_OPT).hasArg().required(false).longOpt(OptionNames.PARAMS_OPT).desc("json file containing tts parameters. Default: " + Defaults.PARAMS_FILE).build());
        options.addOption(Option.builder("l").argName(OptionNames.LOGFILE_OPT).hasArg().required(false).longOpt(OptionNames.LOGFILE_OPT).desc("log file path and name. Default: " + Defaults.LOG_FILE).build());
        // A flag with no value; Parse treats its presence as turning secure off.
        options.addOption(Option.builder("s").argName(OptionNames.INSECURE_OPT).required(false).longOpt(OptionNames.INSECURE_OPT).desc("By default a secure TLS connection is established with NLUaaS. Specify this flag if " +
                "connecting to a non-secure deployment of NLUaaS (e.g. on-prem). Default: " + Defaults.INSECURE).build());
        options.addOption(Option.builder("ntts").argName(OptionNames.USE_NEURAL_TTS_OPT).required(false).longOpt(OptionNames.USE_NEURAL_TTS_OPT).desc("Specify this flag to use Microsoft's neural TTS engine. Default: " + Defaults.USE_NEURAL_TTS).build());
        options.addOption(Option.builder("v").argName(OptionNames.GET_VOICES_OPT).required(false).longOpt(OptionNames.GET_VOICES_OPT).desc("Get available voices instead of synthesize audio. Default: false").build());
        options.addOption(Option.builder("tt").argName(OptionNames.TRXN_TIMEOUT_OPT).hasArg().required(false).longOpt(OptionNames.TRXN_TIMEOUT_OPT).desc("Time in ms to wait for tts request to complete. Default: " + Defaults.TRXN_TIMEOUT).build());
        options.addOption(Option.builder("ct").argName(OptionNames.CONNECT_TIMEOUT_OPT).hasArg().required(false).longOpt(OptionNames.CONNECT_TIMEOUT_OPT).desc("Time in ms to wait for connection. Default: " + Defaults.CONNECT_TIMEOUT).build());
        // Parsed with Integer.valueOf in Parse; no range check is applied, so zero or negative
        // counts pass through unchanged.
        options.addOption(Option.builder("i").argName(OptionNames.ITERATIONS_OPT).hasArg().required(false).longOpt(OptionNames.ITERATIONS_OPT).desc("Number of iterations to run in parallel. Default: " + Defaults.ITERATIONS).build());
        options.addOption(Option.builder("b").argName(OptionNames.BATCHMODE_OPT).required(false).longOpt(OptionNames.BATCHMODE_OPT).desc("Batch mode reads the file specified in textInput and loops through processing each line of text. Default: " + Defaults.BATCHMODE).build());
        options.addOption(Option.builder("vn").argName(OptionNames.VOICE_NAME_OPT).hasArg().required(false).longOpt(OptionNames.VOICE_NAME_OPT).desc("Voice talent name to use. Optional - over-rides the value set in the params file. Default: " + Defaults.VOICE_NAME).build());
        options.addOption(Option.builder("vm").argName(OptionNames.VOICE_MODEL_OPT).hasArg().required(false).longOpt(OptionNames.VOICE_MODEL_OPT).desc("Voice model to use. Optional - over-rides the value set in the params file. Default: " + Defaults.VOICE_MODEL).build());

        return options;
    }

    /**
     * Parse the commandline options, set correct members of this class with user's inputs
     * @param args command arguments passed in from the commandline
     */
    public void Parse(String[] args) throws ParseException {
        // DefaultParser throws ParseException for an unknown option or an option left without its
        // value, and Parse hands that exception to its caller.
        final CommandLineParser parser = new DefaultParser();
        CommandLine cmdLine = parser.parse(options, args);

        //************************************************************
        // Parse for arguments
        //************************************************************

        if (cmdLine.hasOption(OptionNames.HELP_OPT)) {
            // Runs before any field is set and then ends the JVM with status 0, so asking for help
            // never returns to the caller.
            PrintUsage();
            System.exit(0);
        }

        // Get options
        getVoices       = cmdLine.hasOption(OptionNames.GET_VOICES_OPT);
        // Has no default, so getTextInput returns null when the option is omitted.
        textInput       = cmdLine.getOptionValue(OptionNames.TEXT_INPUT_OPT);
        configFile      = cmdLine.getOptionValue(OptionNames.CONFIG_OPT, Defaults.CONFIG_FILE);
        paramsFile      = cmdLine.getOptionValue(OptionNames.PARAMS_OPT, Defaults.PARAMS_FILE);
        hostname        = cmdLine.getOptionValue(OptionNames.HOSTNAME_OPT, Defaults.SERVER);
        logFile         = cmdLine.getOptionValue(OptionNames.LOGFILE_OPT, Defaults.LOG_FILE);
        audioSink       = cmdLine.getOptionValue(OptionNames.AUDIO_SINK_OPT, Defaults.AUDIO_SINK);
        // Inverted: secure is true unless the insecure flag is present.
        secure          = !cmdLine.hasOption(OptionNames.INSECURE_OPT);
        // For example, "-tt 5000" gives 5000, and no flag gives "20000", parsed to 20000. A value
        // that is not a number makes Long.valueOf throw NumberFormatException, which is unchecked
        // and is not a ParseException.
        trxnTimeout     = Long.valueOf(cmdLine.getOptionValue(OptionNames.TRXN_TIMEOUT_OPT, String.valueOf(Defaults.TRXN_TIMEOUT)));
        connectTimeout  = Long.valueOf(cmdLine.getOptionValue(OptionNames.CONNECT_TIMEOUT_OPT, String.valueOf(Defaults.CONNECT_TIMEOUT)));
        // Same string-then-parse pattern as the timeouts; a value such as "abc" throws
        // NumberFormatException.
        iterations      = Integer.valueOf(cmdLine.getOptionValue(OptionNames.ITERATIONS_OPT, String.valueOf(Defaults.ITERATIONS)));
        batchMode       = cmdLine.hasOption(OptionNames.BATCHMODE_OPT);
        useNtts         = cmdLine.hasOption(OptionNames.USE_NEURAL_TTS_OPT);
        // Both voice settings default to an empty string rather than null when the option is
        // absent.
        voiceName       = cmdLine.getOptionValue(OptionNames.VOICE_NAME_OPT, Defaults.VOICE_NAME);
        voiceModel      = cmdLine.getOptionValue(OptionNames.VOICE_MODEL_OPT, Defaults.VOICE_MODEL);
    }

    /**
     * Print the version and the usage help text
     */
    public void PrintUsage() {
        final HelpFormatter formatter = new HelpFormatter();
        // A null comparator makes HelpFormatter list the options in the order buildOptions added
        // them, not sorted by name.
        formatter.setOptionComparator(null);
        // A very wide line keeps each option description on a single line instead of wrapping it.
        formatter.setWidth(800);
        // The location of the code source of TtsClient; getName below keeps only its last path
        // part, which is the jar file name when the client runs from a jar.
        String path =
                TtsClient.class.getProtectionDomain().getCodeSource().getLocation().getFile();
        File f = new File(path);
        String jar = f.getName();
        System.out.println("Version: " + Version.VERSION);
        // The usage synopsis is a hand-written string and is not built from the option table;
        // printHelp adds the generated option list after it.
        formatter.printHelp("java -jar " + jar
                + " [-H|--help] [-h|--hostname <value>] [-c|--configFile <value>]"
                + "\n                                [-p|--params <value>] [-i|--textInput <value>] [-a|--audioSink <value>]"
                + "\n                                [-l|--logFile <value>] [-s|--insecure] [-tt|--trxnTimeout <value>] [-ct|--connectTimeout <value>]"
                + "\n                                [-i|--iterations <value>] [-b|--batchMode] [-ntts|--ntts] [-v|--getVoices]"
                + "\n"
                + "\n                                [-vn|--voiceName <value>] [-vm|--voiceModel]"
                + "\n                                Use Nuance TTSaaS to vocalize text in your app\n"
                + "\nArguments:\n\n", options);

    }

    @Override
    public String toString() {

        // Delegates to the compact, single-line JSON form.
        return toString(false);
    }

    public String toString(boolean pretty) {
        // org.json builds the object from public getters whose names start with get or is, so each
        // such getter below becomes a JSON key.
        final JSONObject jo = new JSONObject(this);
        if(pretty){
            // Indents nested JSON by four spaces per level.
            return jo.toString(4);
        }
        return jo.toString();
    }

    public String getHostname() {
        return hostname;
    }

    public String getConfigFile() {
        return configFile;
    }

    public String getParamsFile() {
        return paramsFile;
    }

    public String getLogFile() {
        return logFile;
    }

    public boolean isSecure() {
        return secure;
    }

    public boolean isGetVoices() {
        return getVoices;
    }

    /**
     * This name does not start with get or is, so the JSON form from toString leaves this setting
     * out.
     */
    public boolean useNtts() {
        return useNtts;
    }

    /**
     * Either the "microphone" default or whatever path the user gave; the value is not checked
     * here.
     */
    public String getAudioSink() {
        return audioSink;
    }

    public String getTextInput() {
        return textInput;
    }

    public long getTrxnTimeout() {
        return trxnTimeout;
    }

    public long getConnectTimeout() {
        return connectTimeout;
    }

    /**
     * Set from the iterations option, or 1 when it is absent.
     */
    public int getIterations() {
        return iterations;
    }

    public boolean isBatchMode() {
        return batchMode;
    }

    public String getVoiceName() {
        return voiceName;
    }

    public String getVoiceModel() {
        return voiceModel;
    }
}
