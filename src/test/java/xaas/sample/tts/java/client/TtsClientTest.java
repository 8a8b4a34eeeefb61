/*
 * Drives the client end to end. One TtsStandIn per class serves both token and gRPC requests. Each
 * test writes a config.json pointing at the token port into its own temp directory, runs
 * TtsClient.main over plaintext with a log file, then checks the log text, the audio file and the
 * lines the service recorded per call. Some tests build ClientOptions and TtsClient directly to
 * reach the connection, request building and renewal. The calls list is cleared before each test,
 * so its contents belong to that test alone.
 */
package xaas.sample.tts.java.client;

import static org.junit.jupiter.api.Assertions.*;

import com.nuance.rpc.tts.v1.SynthesizerProto.SynthesisRequest;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xaas.sample.common.Credentials;
import xaas.sample.common.Utils;
import xaas.sample.stubs.TtsStandIn;

/**
 * Drives the client against the stand-in service of stubs/, started on free loopback ports. The
 * tests run in target/, where the client writes its batch, parallel and played files.
 */
class TtsClientTest {
    /**
     * These must match the id and secret given to every TtsStandIn started here, or the token
     * request is refused.
     */
    static final String ID = "test-client", SECRET = "test-secret";
    /**
     * The basedir system property must be set, or Path.of fails on null and the class cannot
     * initialize.
     */
    static final String PARAMS = Path.of(System.getProperty("basedir"), "params.json").toString();
    static TtsStandIn service;

    @TempDir
    Path dir;
    Path log, audio;

    @BeforeAll
    static void startService() throws Exception {
        // Port 0 lets the system pick free ports, which are read back through grpcPort and
        // tokenPort. A 3600 s token lifetime means no token expires during the run, and a null
        // keystore keeps gRPC on plaintext.
        service = new TtsStandIn(0, 0, ID, SECRET, 3600, null, null).start();
    }

    @AfterAll
    static void stopService() {
        service.stop();
    }

    @BeforeEach
    void files() {
        // Each test gets its own @TempDir, so these paths are new every time.
        log = dir.resolve("tts.log");
        audio = dir.resolve("out.pcm");
        service.calls.clear();
    }

    /**
     * Builds a config with the given secret and a token URL on s's token port; any other secret
     * makes sign-in fail with 401.
     */
    static String config(TtsStandIn s, String secret) {
        return String.format("{\"client_id\":\"%s\",\"client_secret\":\"%s\",\"token_url\":\"http://localhost:%d/oauth2/token\"}",
                ID, secret, s.tokenPort());
    }

    Path write(String name, String text) throws Exception {
        return Files.writeString(dir.resolve(name), text);
    }

    /** Runs the client against the stand-in over plaintext and returns its log file. */
    String runWith(String configJson, String params, String... args) throws Exception {
        // config.json is rewritten on every call, and -s selects plaintext to match the service.
        String[] common = {"-h", "localhost:" + service.grpcPort(), "-s", "-c", write("config.json", configJson).toString(),
                "-p", params, "-l", log.toString()};
        TtsClient.main(Stream.concat(Stream.of(common), Stream.of(args)).toArray(String[]::new));
        // The whole log file is returned, so checks see every line written to it so far.
        return Files.readString(log);
    }

    String run(String... args) throws Exception {
        return runWith(config(service, SECRET), PARAMS, args);
    }

    /**
     * Batch and parallel outputs land in the working directory, not the temp directory, so they
     * are found by file name prefix.
     */
    static List<Path> outputs(String prefix) throws Exception {
        try (Stream<Path> files = Files.list(Path.of("."))) {
            return files.filter(f -> f.getFileName().toString().startsWith(prefix)).collect(Collectors.toList());
        }
    }

    /**
     * Files are deleted before the assertions so a failed test does not leave them behind to match
     * a later test; each must end in .out.
     */
    static void assertOutputs(String prefix, int count) throws Exception {
        List<Path> files = outputs(prefix);
        for (Path f : files)
            Files.delete(f);
        assertEquals(count, files.size(), files.toString());
        for (Path f : files)
            assertTrue(f.toString().endsWith(".out"));
    }

    @Test
    void helpListsTheOptions() {
        PrintStream out = System.out;
        ByteArrayOutputStream usage = new ByteArrayOutputStream();
        System.setOut(new PrintStream(usage));
        try {
            new ClientOptions().PrintUsage();
        } finally {
            System.setOut(out);
        }
        assertTrue(usage.toString().contains("--batchMode"));
        assertTrue(usage.toString().contains("--voiceModel <voiceModel>"));
    }

    @Test
    void synthesizesToAFileWithABearerTokenAndLogsFineLines() throws Exception {
        String text = run("-ti", "Hello there", "-a", audio.toString());
        assertTrue(Files.size(audio) > 0);
        assertTrue(text.contains("\"name\":\"Evan\""), "voice of the params file");
        assertTrue(text.contains("TTS Latency"), "FINE lines in the log file");
        // Exactly one gRPC call is made, with a bearer token and no client id header: a config
        // with a secret uses OAuth only.
        assertEquals(List.of("Synthesize: Authorization present, client id header absent, neural false"), service.calls);
    }

    @Test
    void playsOnTheAudioDevice() throws Exception {
        Path played = Path.of("played.raw");
        Files.deleteIfExists(played);
        String text = run("-ti", "Hi");
        assertTrue(text.contains("PLAYING STOPPED"));
        // 1323 samples is 60 ms at the service's default 22050 Hz, so two characters give 2 * 1323
        // samples of 2 bytes each, 5292 bytes.
        assertEquals(2 * 1323 * 2, Files.size(played));
        Files.delete(played);
    }

    @Test
    void listsVoices() throws Exception {
        assertTrue(run("-v").contains("{\"name\":\"Ava-Mls\",\"model\":\"standard\"}"));
    }

    @Test
    void batchWritesAFileForEachLine() throws Exception {
        // Each line of the file is one request, and its output file name starts with the line text
        // followed by a dash.
        run("-b", "-ti", write("lines.txt", "batch one\nbatch two\n").toString());
        assertOutputs("batch one-", 1);
        assertOutputs("batch two-", 1);
    }

    @Test
    void parallelIterationsWriteAFileEach() throws Exception {
        // With -i 2 the same text is synthesized twice, and each run must leave its own file.
        run("-i", "2", "-ti", "parallel");
        assertOutputs("parallel-", 2);
    }

    @Test
    void wrongSecretFailsAuthentication() throws Exception {
        // A refused sign-in must stop before any gRPC call, leaving no audio file and no recorded
        // call.
        String text = runWith(config(service, "wrong"), PARAMS, "-ti", "Hello", "-a", audio.toString());
        assertTrue(text.contains("AUTHENTICATION FAILED"));
        assertFalse(Files.exists(audio));
        assertTrue(service.calls.isEmpty());
    }

    @Test
    void clientIdOnlyConfigSendsTheClientIdHeader() throws Exception {
        // With no client_secret, isEnabled is false and the client id travels as a header instead
        // of a token.
        runWith("{\"client_id\":\"" + ID + "\"}", PARAMS, "-ti", "Hello", "-a", audio.toString());
        assertTrue(Files.size(audio) > 0);
        assertEquals(List.of("Synthesize: Authorization absent, client id header " + ID + ", neural false"), service.calls);
    }

    @Test
    void renewsTheTokenBeforeItExpires() throws Exception {
        // A 1 s token lifetime makes renewal fire after about 800 ms, within the 1.5 s sleep
        // below.
        TtsStandIn shortLived = new TtsStandIn(0, 0, ID, SECRET, 1, null, null).start();
        try {
            // Directs the client's logger to the temp log so the REAUTHENTICATED line can be read
            // back.
            Utils.GetLogger(TtsClient.class.getName(), log.toString());
            ClientOptions options = new ClientOptions();
            options.Parse(new String[]{"-h", "localhost:" + shortLived.grpcPort(), "-s"});
            TtsClient client = new TtsClient(new Credentials(new StringReader(config(shortLived, SECRET))), options);
            assertTrue(client.waitForConnection(5000));
            Thread.sleep(1500);
            assertTrue(Files.readString(log).contains("REAUTHENTICATED"));
            // synthesize is private; it is the call that main makes for one request
            Method synthesize = TtsClient.class.getDeclaredMethod("synthesize", SynthesisRequest.class, String.class, long.class);
            synthesize.setAccessible(true);
            // The first token has expired by now (1 s lifetime, 1.5 s slept), so audio arriving
            // shows the renewed token is the one being sent.
            synthesize.invoke(client, client.CreateSynthesisRequest(PARAMS, "renewed", "", ""), audio.toString(), 5000L);
            client.shutdown();
            assertTrue(Files.size(audio) > 0);
        } finally {
            shortLived.stop();
        }
    }

    @Test
    void neuralFlagSendsTheNeuralHeader() throws Exception {
        run("-ntts", "-ti", "Hello", "-a", audio.toString());
        // -ntts must set the neural header on the synthesize call.
        assertTrue(service.calls.get(0).endsWith("neural true"));
    }

    @Test
    void timeouts() throws Exception {
        // A transaction timeout of 1, against the default 20000, is too short for any reply.
        assertTrue(run("-ti", "Hello", "-a", audio.toString(), "-tt", "1").contains("TTS REQUEST TIMED OUT"));
        // Nothing is expected to listen on localhost port 1. -ct 300 must make main give up well
        // within the 10 s guard, and the client-id-only config skips the token request.
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> TtsClient.main(new String[]{"-h", "localhost:1", "-s",
                "-c", write("config.json", "{\"client_id\":\"" + ID + "\"}").toString(), "-p", PARAMS, "-l", log.toString(), "-ct", "300", "-ti", "Hi"}));
        assertTrue(Files.readString(log).contains("CONNECT FAILED"));
    }

    @Test
    void optionDefaultsAndInsecureFlag() throws Exception {
        ClientOptions options = new ClientOptions();
        options.Parse(new String[0]);
        assertEquals("config.json", options.getConfigFile());
        assertEquals("microphone", options.getAudioSink());
        assertEquals(20000, options.getTrxnTimeout());
        assertEquals(3000, options.getConnectTimeout());
        assertEquals(1, options.getIterations());
        // Without -s the connection is secure by default.
        assertTrue(options.isSecure());
        options.Parse(new String[]{"-s"});
        assertFalse(options.isSecure());
    }

    @Test
    void requestOverrides() throws Exception {
        Utils.GetLogger(TtsClient.class.getName(), log.toString());
        ClientOptions options = new ClientOptions();
        options.Parse(new String[]{"-h", "localhost:" + service.grpcPort(), "-s"});
        TtsClient client = new TtsClient(new Credentials(new StringReader("{\"client_id\":\"" + ID + "\"}")), options);
        // A params file whose voice, text and clientData the arguments partly override.
        String params = write("params.json", "{\"voice\":{\"name\":\"Evan\",\"model\":\"enhanced\"},"
                + "\"input\":{\"text\":{\"text\":\"file text\"},\"resources\":[{\"uri\":\"lexicon.xml\"}]},"
                + "\"clientData\":{\"deviceModel\":\"from file\",\"subscriber_id\":\"\"}}").toString();
        // Non-empty text, voice name and model arguments win over the file, while resources and
        // other client data come from the file.
        SynthesisRequest req = client.CreateSynthesisRequest(params, "argument text", "Zoe-Ml", "standard");
        assertEquals("Zoe-Ml", req.getVoice().getName());
        assertEquals("standard", req.getVoice().getModel());
        assertEquals("argument text", req.getInput().getText().getText());
        assertEquals("lexicon.xml", req.getInput().getResources(0).getUri());
        assertEquals("from file", req.getClientDataMap().get("deviceModel"));
        // An empty subscriber_id in the file is filled with the request's user id.
        assertEquals(req.getUserId(), req.getClientDataMap().get("subscriber_id"));
        // Empty arguments keep the file's values.
        assertEquals("file text", client.CreateSynthesisRequest(params, "", "", "").getInput().getText().getText());
        // A params file that does not exist gives null rather than an exception.
        assertNull(client.CreateSynthesisRequest(dir.resolve("missing.json").toString(), "text", "", ""));
        client.shutdown();
    }

    @Test
    void microphoneRefusesANonPcmFormat() throws Exception {
        Files.deleteIfExists(Path.of("played.raw"));
        // An empty audioFormat has no PCM set, which the microphone sink refuses before anything
        // plays.
        String params = write("params.json", "{\"audioParams\":{\"audioFormat\":{}}}").toString();
        assertTrue(runWith(config(service, SECRET), params, "-ti", "Hello").contains("Supported format for microphone is PCM"));
        assertFalse(Files.exists(Path.of("played.raw")));
    }

    @Test
    void fileIsRemovedWhenNoAudioCame() throws Exception {
        // With empty text the service sends only the status and no audio chunks, and the client
        // then leaves no audio file.
        String params = write("params.json", "{\"input\":{\"text\":{\"text\":\"\"}}}").toString();
        assertTrue(runWith(config(service, SECRET), params, "-a", audio.toString()).contains("PLAYING STOPPED"));
        assertFalse(Files.exists(audio));
    }

    @Test
    void voiceNotOfferedIsAnError() throws Exception {
        // An unknown voice name makes the service answer NOT_FOUND, and that status text reaches
        // the log.
        assertTrue(run("-ti", "Hello", "-vn", "Nobody", "-a", audio.toString()).contains("NOT_FOUND: voice not offered"));
    }
}
