/*
 * Command-line client that connects to a gRPC speech synthesis service, sends synthesis or
 * voice-list requests, and streams returned audio to a sink. The constructor builds a managed
 * connection. Its listener stores the channel and an authenticated blocking stub, then opens a
 * one-shot latch that every request waits on before calling. Each call runs inside a cancellable
 * context with a deadline. Synthesis requests are built from a protobuf JSON params file, with
 * optional overrides of voice name, model, text and client data. Audio chunks go to a sink whose
 * listener counts bytes and signals the end of playback through a second latch, and main runs one
 * thread per iteration, each with its own client, then waits for all of them for a bounded time.
 */
package xaas.sample.tts.java.client;

import com.google.protobuf.util.JsonFormat;
import com.nuance.rpc.tts.v1.SynthesizerGrpc;
import com.nuance.rpc.tts.v1.SynthesizerProto;

import io.grpc.CallCredentials;
import io.grpc.Context;
import io.grpc.ManagedChannel;
import io.grpc.Metadata;
import io.grpc.StatusRuntimeException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;

import org.json.JSONObject;

import xaas.sample.common.Audio.AudioSinkFactory;
import xaas.sample.common.Audio.FileSink;
import xaas.sample.common.Audio.IAudioSink;
import xaas.sample.common.Authenticator;
import xaas.sample.common.Credentials;
import xaas.sample.common.ManagedConnection;
import xaas.sample.common.Token;
import xaas.sample.common.UserIDManager;
import xaas.sample.common.Utils;

public class TtsClient {
    /**
     * Static and non-final so main can swap in a logger writing to the configured log file before
     * any client is built.
     */
    private static Logger logger = Logger.getLogger(TtsClient.class.getName());
    //default audio sample rate
    private final int DEFAULT_SAMPLE_RATE = 22050;
    private ManagedConnection mConnection;
    private ManagedChannel mChannel;
    /**
     * Atomic because the connection listener replaces the stub on reauthentication while a request
     * thread may be reading it; each call uses whichever stub is current when it starts.
     */
    private AtomicReference<SynthesizerGrpc.SynthesizerBlockingStub> mStub = new AtomicReference<>();

    //Audio
    private final IAudioSink.Listener mAudioListener = new AudioListener();
    /**
     * Created afresh by each synthesize call, so a later request on the same client replaces the
     * previous sink.
     */
    private IAudioSink mAudioSink = null;
    /**
     * Sum of the byte counts the sink reports through onPlay. It is reset before each request and
     * read afterwards to log first-audio latency and to decide whether an output file is empty.
     */
    private long bytesWritten = 0;

    /**
     * Released when playback stops or fails; synthesize waits on it after the response stream has
     * ended.
     */
    private CountDownLatch mAudioFinished;

    /**
     * One-shot gate opened by the first connect outcome, whether success, connect error or
     * authentication error; later countDown calls have no effect. Its count also tells
     * OnAuthenticated whether the first connect is still pending.
     */
    private CountDownLatch mConnectionReady;
    /**
     * Only read after the ready latch opens, to tell a successful connect from a failed one.
     */
    private AtomicBoolean mConnectFailed = new AtomicBoolean();

    /**
     * Shared printer: omittingInsignificantWhitespace returns a new printer, so the compact log
     * form leaves the pretty stdout form unchanged.
     */
    JsonFormat.Printer printer = JsonFormat.printer();

    private Credentials mCreds;
    /**
     * When set from the options, every call carries a header asking for neural synthesis.
     */
    private boolean mUseNeuralTTS = false;

    /**
     * Connection events handler
     */
    class ManagedConnectionListener implements ManagedConnection.IListener {
        /**
         * Timestamps taken in OnStart and OnConnected, used only to log connection latency.
         */
        long start = 0;
        long stop = 0;

        @Override
        public void OnAuthenticateError() {
            logger.info("AUTHENTICATION FAILED (TTSAAS)");
            // The flag is set before the countDown so that waitForConnection, which reads it after
            // await returns, sees the failure.
            mConnectFailed.set(true);
            mConnectionReady.countDown();
        }

        @Override
        public void OnAuthenticateStart() {
            logger.info("AUTHENTICATING... (TTSAAS)");
        }

        @Override
        public void OnAuthenticated(Token t) {
            // A nonzero count means the first connect is still in progress, so OnConnected will
            // build the stub. Otherwise this is a token refresh on a live channel, and the stub is
            // rebuilt so that later calls carry the new token.
            if (mConnectionReady.getCount() != 0) {
                logger.info("AUTHENTICATION SUCCEEDED - TOKEN CREATED (TTSAAS)");
            } else {
                logger.info("REAUTHENTICATED - TOKEN CREATED (TTSAAS)");
                mStub.set(createStub(mChannel, t));
            }
        }

        @Override
        public void OnDisconnected() {
            logger.info("DISCONNECTED (TTSAAS)");
        }

        @Override
        public void OnError(String error) {
            logger.info("CONNECT FAILED (TTSAAS): " + error);
            mConnectFailed.set(true);
            mConnectionReady.countDown();
        }

        @Override
        public void OnStart() {
            start = System.currentTimeMillis();
            logger.info("CONNECTING (TTSAAS)...");
        }

        @Override
        public void OnConnected(ManagedChannel channel, Token token) {
            mChannel = channel;
            // Channel and stub are stored before the latch opens, so threads released by
            // waitForConnection find a usable stub.
            mStub.set(createStub(mChannel, token));
            stop = System.currentTimeMillis();
            mConnectFailed.set(false);
            mConnectionReady.countDown();
            logger.fine("Connection Latency (TTSAAS): " + (stop - start) + "ms");
            logger.info("CONNECTED (TTSAAS)");
        }
    };

    /**
     * Audio callbacks handler
     */
    class AudioListener implements IAudioSink.Listener {
        @Override
        public void onPlayingStarted() {
            logger.info("PLAYING STARTED");
            // Created on every start, so each request waits for its own playback. A stop or an
            // error releases it.
            mAudioFinished = new CountDownLatch(1);
        }
        @Override
        public void onPlayingStopped() {
            logger.info("PLAYING STOPPED");
            mAudioFinished.countDown();
        }
        @Override
        public void onPlayingError(String s) {
            logger.warning("PLAYING ERROR: " + s);
            mAudioFinished.countDown();
        }

        @Override
        public void onPlay(byte[] data, int len) {
            // Runs for each chunk the sink plays; synthesize reads the total after the stream
            // ends.
            bytesWritten += len;
        }
    }
    /**
     * Constructor
     * @param creds - credentials
     * @param options - client options
     * @throws IOException
     */
    public TtsClient(Credentials creds, ClientOptions options) throws IOException {
        // The listener given here receives connect and authentication events, which set the stub
        // and open mConnectionReady.
        ManagedConnection.ManagedConnectionBuilder builder = ManagedConnection.createBuilder()
                .targetURL(options.getHostname())
                .connectionTimeout(options.getConnectTimeout())
                .listener(new ManagedConnectionListener());
        if (options.isSecure())
            builder.useTransportSecurity();
        // With credentials enabled the connection authenticates for the TTS scope and supplies a
        // token. Otherwise calls carry a client ID header instead, as createStub shows.
        if (creds.isEnabled())
            builder.scope(Authenticator.Scope.TTS).creds(creds);
        mCreds = creds;

        // Created before build so that any listener callback finds the latch already in place.
        mConnectionReady = new CountDownLatch(1);
        mConnection = builder.build();
        mUseNeuralTTS = options.useNtts();
    }

    //block reads, writes until connection is established to avoid races during channel and stub creation
    protected boolean waitForConnection(long timeoutMS) {
        // An interrupt is swallowed and the wait restarts with the full timeout. Both a timeout
        // and a failed connect return false. Example: if the latch opens after a connect error,
        // await returns true but mConnectFailed is true, so the result is false.
        boolean done = false;
        boolean connected = false;
        while (!done) {
            try {
                if (mConnectionReady.await(timeoutMS, TimeUnit.MILLISECONDS))
                    connected = !mConnectFailed.get();
                done = true;
            } catch (InterruptedException e) {}
        }
        return connected;
    }

    public SynthesizerGrpc.SynthesizerBlockingStub createStub(ManagedChannel chan, Token token) {
        // Credentials are attached to the stub once, but applyRequestMetadata runs for every call
        // and builds fresh headers on the executor gRPC passes in.
        SynthesizerGrpc.SynthesizerBlockingStub stub = SynthesizerGrpc.newBlockingStub(chan);

        stub = stub.withCallCredentials(new CallCredentials() {
            @Override
            public void applyRequestMetadata(RequestInfo r,
                Executor e, MetadataApplier m) {
                 e.execute(new Runnable() {
                    public void run() {
                       try {
                           //add authorization header
                           //needs to be added for every request
                           Metadata headers = new Metadata();
                           // OPTIONAL: requests neural TTS
                           if (mUseNeuralTTS == true) {
                               Metadata.Key<String> ntts = Metadata.Key.of("x-nuance-tts-neural", Metadata.ASCII_STRING_MARSHALLER);
                               headers.put(ntts, "true");
                           }
                           // Without a token no Authorization header is sent. The value is the
                           // token type and the access token joined by one space, so type Bearer
                           // with token abc gives "Bearer abc".
                           if (token != null) {
                               String accessToken = String.format("%s %s", token.getTokenType(), token.getAccessToken());
                               Metadata.Key<String> key = Metadata.Key.of("Authorization",Metadata.ASCII_STRING_MARSHALLER);
                               headers.put(key, accessToken);
                           }

                           //add client id header
                           //needs to be added for every request
                           if (!mCreds.isEnabled()) {
                               Metadata.Key<String> key = Metadata.Key.of("x-nuance-client-id", Metadata.ASCII_STRING_MARSHALLER);
                               headers.put(key, mCreds.getClientID());
                           }
                           m.apply(headers);
                       } catch(Exception exc) {
                           logger.severe(Utils.StackTraceToString(exc));
                       }
                  };
                });
            }
            // Required override of CallCredentials; it does nothing here.
            @Override
            public void thisUsesUnstableApi() {}
        });
        return stub;
    }

    protected void shutdown() {
        // Closes the connection immediately; main calls it once for each client after that
        // client's requests finish.
        mConnection.shutdownNow();
    }

    /**
     * A simple implementation of synthesis
     */
    private void synthesize(SynthesizerProto.SynthesisRequest req, String audioSink, long timeout) {
        // Start time for the transaction-duration and first-audio-latency logs.
        long start = System.currentTimeMillis();
        // A one-thread scheduler drives the deadline timer; it is shut down in the outer finally
        // once the request is over.
        ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
        // Calls made inside context.run inherit this deadline, so the whole stream, not only its
        // first response, must finish within timeout ms. An expiry surfaces as a
        // StatusRuntimeException that the catch below handles.
        Context.CancellableContext context = Context.current()
                .withDeadlineAfter(timeout, TimeUnit.MILLISECONDS, scheduler)
                .withCancellation();
        Runnable ttsThread = new Runnable() {
            @Override
            public void run() {
                try {
                    logger.fine(" >>>>>>>>> " + printer.omittingInsignificantWhitespace().print(req));
                    System.out.println(" >>>>>>>>> " + printer.print(req));

                    int sampleRate = DEFAULT_SAMPLE_RATE;

                    // A microphone sink needs PCM. An explicit non-PCM format is rejected before
                    // any sink or call is made, while a request with no audio format falls back to
                    // the default rate.
                    if (audioSink.equalsIgnoreCase ("microphone") && req.hasAudioParams() && req.getAudioParams().hasAudioFormat() && !req.getAudioParams().getAudioFormat().hasPcm())
                   	    throw new Exception("Invalid audio format provided for microphone. Supported format for microphone is PCM");

                    if (audioSink.equalsIgnoreCase ("microphone") && req.hasAudioParams() && req.getAudioParams().hasAudioFormat() && req.getAudioParams().getAudioFormat().hasPcm()) {
                          sampleRate = req.getAudioParams().getAudioFormat().getPcm().getSampleRateHz();
                    }

                    // create audio sink for SPEAKER, FILE, MICROPHONE
                    // for MICROPHONE the PCM sample rate from the audio params is used
                    mAudioSink = AudioSinkFactory.create(audioSink, sampleRate, mAudioListener);
                    mAudioSink.start();
                    bytesWritten = 0;
                    // Blocking server-streaming call: hasNext waits for the next response or the
                    // end of the stream, and throws if the deadline passes.
                    Iterator<SynthesizerProto.SynthesisResponse> responses = mStub.get().synthesize(req);
                    while (responses.hasNext()) {
                        SynthesizerProto.SynthesisResponse resp = responses.next();
                        logger.fine(" <<<<<<<<< " + printer.omittingInsignificantWhitespace().print(resp));
                        switch (resp.getResponseCase()) {
                        // STATUS ends the transaction; the empty put tells the sink the stream is
                        // finished so it can flush.
                        case STATUS:
                            logger.fine("TTS Transaction Duration: " + (System.currentTimeMillis() - start) + "ms");
                            System.out.println(" <<<<<<<<< " + printer.print(resp));
                            // end of stream. finish/flush audio sink
                            mAudioSink.put(new byte[0], 0);
                            break;
                        case EVENTS:
                            System.out.println(" <<<<<<<<< " + printer.print(resp));
                            break;
                        // The first chunk logs latency while bytesWritten is still zero, that is,
                        // before the sink has reported any played bytes.
                        case AUDIO:
                            //put audio buffer on the sink
                            if (bytesWritten == 0)
                                logger.fine("TTS Latency: " + (System.currentTimeMillis() - start) + "ms");
                            logger.info(String.format("received %d bytes of audio", resp.getAudio().size()));
                            // The length passed equals resp.getAudio().size().
                            mAudioSink.put(resp.getAudio().toByteArray(), resp.getAudio().toByteArray().length);
                            break;
                        default:
                            break;
                        }
                    }
                    // If no playback-start callback has made a latch yet, a new one is used, so
                    // the wait below simply lasts up to timeout ms.
                    if (mAudioFinished == null)
                        mAudioFinished = new CountDownLatch(1);
                    // wait for PLAYING STOP
                    mAudioFinished.await(timeout, TimeUnit.MILLISECONDS);
                    //dump a message that we're done, in the case of file don't leave an empty file on the filesystem
                    if (bytesWritten == 0 && mAudioSink instanceof FileSink) {
                        // For a file sink the sink name is the file path, so a request that
                        // produced no audio leaves no empty file behind.
                        File f = new File(audioSink);
                        f.delete();
                    } else
                        logger.info(String.format("%d bytes written to file [%s]", bytesWritten, audioSink));
                } catch (Exception e) {
                    // A deadline expiry arrives as a StatusRuntimeException whose cause message is
                    // "context timed out" and is logged as a warning; anything else is logged with
                    // its stack trace.
                    if (e instanceof StatusRuntimeException &&
                            e.getCause() != null &&
                            e.getCause().getMessage().equalsIgnoreCase("context timed out")) {
                        logger.warning("TTS REQUEST TIMED OUT");
                    } else {
                        logger.severe(Utils.StackTraceToString(new Exception(e)));
                    }
                } finally {
                    // The empty put runs on every path, so a failure mid-stream still ends the
                    // sink. After a normal STATUS response the sink receives it twice.
                    if (mAudioSink != null) {
                        mAudioSink.put(new byte[0], 0);
                    }
                    // Cancelling the context releases its deadline timer and any listeners
                    // attached to it.
                    context.cancel(null);
                }
            }
        };
        // The wait lasts up to the connection timeout before each request. If the connection
        // failed, the request is skipped without a log entry.
        try {
            //wait for the connection, do this on every request
            if (!waitForConnection(mConnection.getConnectionTimeout()))
                return;
            // Runs the request on the calling thread with the deadline context attached, so the
            // stub call inherits it.
            context.run(ttsThread);
        } catch (Exception e) {
            logger.severe(Utils.StackTraceToString(e));
        } finally {
            scheduler.shutdownNow();
        }
    }

    /**
     * A simple implementation of the voices api
     */
    private void getVoices(long timeout) {
        // Same deadline and connection-wait pattern as synthesize, around a single unary call that
        // sends an empty voices request.
        ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
        Context.CancellableContext context = Context.current()
                .withDeadlineAfter(timeout, TimeUnit.MILLISECONDS, scheduler)
                .withCancellation();
        Runnable voicesThread = new Runnable() {
            @Override
            public void run() {
                try {
                    SynthesizerProto.GetVoicesRequest req = SynthesizerProto.GetVoicesRequest.newBuilder().build();
                    System.out.println(" >>>>>>>>> " + printer.print(req));
                    logger.fine(" >>>>>>>>> " + printer.omittingInsignificantWhitespace().print(req));
                    // Errors, including a deadline expiry, are logged by the catch below.
                    SynthesizerProto.GetVoicesResponse resp = mStub.get().getVoices(req);
                    logger.fine(" <<<<<<<<< " + printer.omittingInsignificantWhitespace().print(resp));
                    System.out.println(" <<<<<<<<< " + printer.print(resp));
                } catch (Exception e) {
                    logger.severe(Utils.StackTraceToString(e));
                }
            }
        };
        try {
            //wait for the connection, do this on every request
            if (!waitForConnection(mConnection.getConnectionTimeout()))
                    return;
            context.run(voicesThread);
        } catch (Exception e) {
            logger.severe(Utils.StackTraceToString(e));
        } finally {
            scheduler.shutdownNow();
        }
    }

    public Map<String, String> DefaultClientData() {
        // Builds new defaults on each call: user and subscriber IDs are both the user ID, the
        // transaction ID is a random UUID, and deviceModel is the JVM's os.arch.
        var uidMgr = UserIDManager.createUserIDManager();
        var clientData = new HashMap<String,String>();
        clientData.put("user_id", uidMgr.getUserID());
        clientData.put("subscriber_id", uidMgr.getUserID());
        clientData.put("transaction_id", UUID.randomUUID().toString());
        clientData.put("deviceModel", System.getProperty("os.arch"));
        return clientData;
    }

    /**
     * Overlays the string values of the params file's optional clientData object onto the given
     * map, and keys with empty values keep their defaults. Example: defaults {user_id: u} with
     * file {user_id: "", app: "x"} give {user_id: u, app: x}. A read or parse error is logged and
     * the map comes back as it stands, possibly partly updated.
     */
    public Map<String, String> ParseClientData(String paramsFile,
                                               Map<String, String> clientData) {
        try {
            Path fileName = Path.of(paramsFile);
            var json = new JSONObject(Files.readString(fileName));
            JSONObject cd = json.optJSONObject("clientData");
            if (cd == null)
                return clientData;
            for (String key : cd.keySet()) {
                var value = cd.getString(key);
                if (value == null || value.isEmpty())
                    continue;
                clientData.put(key, cd.getString(key));
            }
            return clientData;
        } catch (Exception exc) {
            logger.severe(Utils.StackTraceToString(exc));
            return clientData;
        }
    }

    /**
     * Builds the request from the params file as protobuf JSON, then applies the command-line
     * overrides. Any error is logged and the result is null.
     */
    public SynthesizerProto.SynthesisRequest CreateSynthesisRequest(String paramsFile, String textInput, String voiceName, String voiceModel) {
        try {
            var fileName = Path.of(paramsFile);
            String json = Files.readString(fileName);
            JsonFormat.Parser parser = JsonFormat.parser();

            SynthesizerProto.SynthesisRequest.Builder builder =
                    SynthesizerProto.SynthesisRequest.newBuilder();

            // The parser rejects unknown fields by default, so a field the request type doesn't
            // define ends in the null return.
            parser.merge(json, builder);
            //override name
            if (voiceName != null && !voiceName.isBlank()) {
                // The voice is replaced by one holding only the new name and the parsed model; any
                // other voice fields from the file are dropped.
                var voice = SynthesizerProto.Voice.newBuilder().setName(voiceName);
                voice = voice.setModel(builder.getVoice().getModel());
                builder.clearVoice();
                builder.setVoice(voice);
            }
            //override model
            if (voiceModel != null && !voiceModel.isBlank()) {
                // Runs after the name override, so both can apply: the name comes from that step
                // and the model from here.
                var voice = SynthesizerProto.Voice.newBuilder().setModel(voiceModel);
                voice = voice.setName(builder.getVoice().getName());
                builder.clearVoice();
                builder.setVoice(voice);
            }

            //override text input
            if (textInput != null && !textInput.isBlank()) {
                // The new text replaces the file's input, but its resources are carried over. A
                // file with text "a" and two resources plus argument "b" gives text "b" with those
                // two resources, and any other input fields are dropped.
                List<SynthesizerProto.SynthesisResource> resources =
                        builder.getInput().getResourcesList();
                builder.clearInput();
                SynthesizerProto.Input.Builder input =
                        SynthesizerProto.Input.newBuilder()
                                .setText(SynthesizerProto.Text.newBuilder()
                                        .setText(textInput));
                if (resources != null && resources.size() > 0)
                    input.addAllResources(resources);
                builder.setInput(input);
            }

            // Any clientData parsed from the JSON is discarded in favour of the defaults overlaid
            // with the file's clientData object.
            builder.clearClientData();
            builder.putAllClientData(ParseClientData(paramsFile,DefaultClientData()));
            builder.setUserId(UserIDManager.createUserIDManager().getUserID());

            return builder.build();
        } catch (Exception e) {
            logger.severe(Utils.StackTraceToString(e));
            return null;
        }
    }

    /**
     * Main client application
     * Can fire off multiple requests in parallel in separate threads,
     * sets up contexts and timeouts for requests, handles shutdown
     */
    public static void main(String[] args) {
        try {
            ClientOptions options = new ClientOptions();
            options.Parse(args);
            logger = Utils.GetLogger(TtsClient.class.getName(), options.getLogFile());
            logger.info("Version: " + Version.VERSION);
            logger.fine("OPTIONS: " + options.toString());
            final Credentials creds = new Credentials(new FileReader(options.getConfigFile()));
            // A voice listing runs once whatever the iteration option says.
            final int iterations = options.isGetVoices()? 1: options.getIterations();
            // Each worker counts down in its finally, so the count also drops for workers that
            // fail.
            CountDownLatch latch = new CountDownLatch(iterations);
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    TtsClient client = null;
                    try {
                        // Each thread owns its client and connection; only the options,
                        // credentials and logger are shared between threads.
                        client = new TtsClient(creds, options);
                        if (options.isGetVoices())
                            client.getVoices(options.getTrxnTimeout());
                        else {
                            if (options.isBatchMode()) {
                                // Batch mode reads the text input as a UTF-8 file and synthesizes
                                // each line in turn over one connection. Each line goes to a file
                                // named from the line and the thread ID, so line "hello" on thread
                                // 14 writes "hello-14.out".
                                Scanner scanner = new Scanner(new FileInputStream(options.getTextInput()), "UTF-8");
                                int lineNumber = 1;
                                while(scanner.hasNextLine()) {
                                    var line = scanner.nextLine();
                                    logger.info("Line #" + lineNumber++ + ": " + line);
                                    SynthesizerProto.SynthesisRequest req = client.CreateSynthesisRequest(options.getParamsFile(),
                                            line,
                                            options.getVoiceName(),
                                            options.getVoiceModel());
                                    client.synthesize(req, String.format("%s-%d.%s", line,
                                            Thread.currentThread().getId(), "out"),
                                            options.getTrxnTimeout());
                                }
                                scanner.close();
                            } else {
                                SynthesizerProto.SynthesisRequest req = client.CreateSynthesisRequest(options.getParamsFile(),
                                        options.getTextInput(),
                                        options.getVoiceName(),
                                        options.getVoiceModel());
                                // With several iterations each thread writes its own file, named
                                // from the text and the thread ID, so parallel runs don't
                                // overwrite each other; a single iteration uses the configured
                                // sink.
                                client.synthesize(req, (iterations > 1) ?
                                        String.format("%s-%d.%s", options.getTextInput(), Thread.currentThread().getId(), "out") :
                                        options.getAudioSink(), options.getTrxnTimeout());
                            }
                        }
                    } catch (Exception e) {
                        logger.severe(Utils.StackTraceToString(e));
                    } finally {
                        if (client != null)
                            client.shutdown();
                        latch.countDown();
                    }
                }
            };
            for (int i = 0; i < iterations; i++) {
                Thread t = new Thread(r);
                t.start();
            }
            // Waits at most the transaction timeout plus ten seconds, then main returns whether or
            // not every worker has finished.
            latch.await(options.getTrxnTimeout() + 10000, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            logger.severe(Utils.StackTraceToString(e));
        }
    }
}
