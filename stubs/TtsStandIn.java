/*
 * Stand-in for the remote synthesis service and its OAuth token service, for trying the client
 * on this machine. Not a speech engine: it turns each character into a short tone.
 * Start: java -cp target/tts-client.jar:target/test-classes xaas.sample.stubs.TtsStandIn
 *   [--grpc-port 8080] [--token-port 8081] [--client-id demo-client] [--client-secret demo-secret]
 *   [--token-lifetime 3600] [--keystore stubs.p12 --keystore-password changeit]
 */
package xaas.sample.stubs;

import com.nuance.rpc.tts.v1.SynthesizerGrpc;
import com.nuance.rpc.tts.v1.SynthesizerProto.*;
import com.google.protobuf.ByteString;
import com.sun.net.httpserver.HttpServer;

import io.grpc.*;
import io.grpc.Status;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.StreamObserver;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;

public class TtsStandIn {
    static final List<Voice> VOICES = List.of(
            Voice.newBuilder().setName("Evan").setModel("enhanced").build(),
            Voice.newBuilder().setName("Zoe-Ml").setModel("enhanced").build(),
            Voice.newBuilder().setName("Ava-Mls").setModel("standard").build());
    static final Metadata.Key<String> AUTHORIZATION = Metadata.Key.of("Authorization", Metadata.ASCII_STRING_MARSHALLER);
    static final Metadata.Key<String> CLIENT_ID = Metadata.Key.of("x-nuance-client-id", Metadata.ASCII_STRING_MARSHALLER);
    static final Metadata.Key<String> NEURAL = Metadata.Key.of("x-nuance-tts-neural", Metadata.ASCII_STRING_MARSHALLER);

    final String clientId, clientSecret;
    final long tokenLifetime;
    final Map<String, Long> tokens = new ConcurrentHashMap<>();
    /** The lines printed for each call, for tests that look at what the service was sent. */
    public final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    final HttpServer http;
    final Server grpc;

    public TtsStandIn(int grpcPort, int tokenPort, String clientId, String clientSecret, long tokenLifetime,
                      String keystore, String keystorePassword) throws Exception {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.tokenLifetime = tokenLifetime;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", tokenPort), 0);
        http.createContext("/oauth2/token", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String auth = Optional.ofNullable(ex.getRequestHeaders().getFirst("Authorization")).orElse("");
            String[] pair = new String(Base64.getDecoder().decode(auth.replaceFirst("^Basic ", "")), StandardCharsets.UTF_8).split(":", 2);
            boolean ok = body.contains("grant_type=client_credentials") && pair.length == 2
                    && clientId.equals(URLDecoder.decode(pair[0], StandardCharsets.UTF_8))
                    && clientSecret.equals(URLDecoder.decode(pair[1], StandardCharsets.UTF_8));
            String token = UUID.randomUUID().toString();
            if (ok)
                tokens.put(token, System.currentTimeMillis() + tokenLifetime * 1000);
            byte[] answer = (ok ? String.format("{\"access_token\":\"%s\",\"token_type\":\"Bearer\",\"expires_in\":%d}", token, tokenLifetime)
                    : "{\"error\":\"invalid_client\"}").getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("Content-Type", "application/json");
            ex.sendResponseHeaders(ok ? 200 : 401, answer.length);
            ex.getResponseBody().write(answer);
            ex.close();
        });
        ServerCredentials credentials = InsecureServerCredentials.create();
        if (keystore != null) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(new FileInputStream(keystore), keystorePassword.toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, keystorePassword.toCharArray());
            credentials = TlsServerCredentials.newBuilder().keyManager(kmf.getKeyManagers()).build();
        }
        grpc = NettyServerBuilder.forAddress(new InetSocketAddress("127.0.0.1", grpcPort), credentials)
                .addService(ServerInterceptors.intercept(new Synthesizer(), new Auth())).build();
    }

    public TtsStandIn start() throws Exception {
        http.start();
        grpc.start();
        return this;
    }

    public int grpcPort() {
        return grpc.getPort();
    }

    public int tokenPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        grpc.shutdownNow();
        http.stop(0);
    }

    /** A call needs a bearer token that this service issued and that has not expired, or its client id header. */
    class Auth implements ServerInterceptor {
        public <Q, R> ServerCall.Listener<Q> interceptCall(ServerCall<Q, R> call, Metadata headers, ServerCallHandler<Q, R> next) {
            String bearer = headers.get(AUTHORIZATION), id = headers.get(CLIENT_ID);
            String line = String.format("%s: Authorization %s, client id header %s, neural %s",
                    call.getMethodDescriptor().getBareMethodName(), bearer == null ? "absent" : "present",
                    id == null ? "absent" : id, "true".equals(headers.get(NEURAL)));
            System.out.println(line);
            calls.add(line);
            Long expiry = bearer != null && bearer.startsWith("Bearer ") ? tokens.get(bearer.substring(7)) : null;
            if ((expiry != null && expiry > System.currentTimeMillis()) || clientId.equals(id))
                return next.startCall(call, headers);
            call.close(Status.UNAUTHENTICATED.withDescription("no valid bearer token or client id"), new Metadata());
            return new ServerCall.Listener<>() {};
        }
    }

    static class Synthesizer extends SynthesizerGrpc.SynthesizerImplBase {
        @Override
        public void getVoices(GetVoicesRequest req, StreamObserver<GetVoicesResponse> out) {
            out.onNext(GetVoicesResponse.newBuilder().addAllVoices(VOICES).build());
            out.onCompleted();
        }

        @Override
        public void synthesize(SynthesisRequest req, StreamObserver<SynthesisResponse> out) {
            Voice want = req.getVoice();
            if (VOICES.stream().noneMatch(v -> (want.getName().isEmpty() || v.getName().equals(want.getName()))
                    && (want.getModel().isEmpty() || v.getModel().equals(want.getModel())))) {
                out.onError(Status.NOT_FOUND.withDescription("voice not offered: " + want.getName() + " " + want.getModel()).asException());
                return;
            }
            int rate = req.getAudioParams().getAudioFormat().getPcm().getSampleRateHz();
            rate = rate == 0 ? 22050 : rate;
            // One message a character: 60 ms of a tone whose pitch follows the character, silence for a blank.
            for (char c : req.getInput().getText().getText().toCharArray()) {
                byte[] pcm = new byte[rate * 60 / 1000 * 2];
                for (int i = 0; !Character.isWhitespace(c) && i < pcm.length / 2; i++) {
                    short s = (short) (8000 * Math.sin(2 * Math.PI * (200 + 10 * (c % 64)) * i / rate));
                    pcm[2 * i] = (byte) s;
                    pcm[2 * i + 1] = (byte) (s >> 8);
                }
                out.onNext(SynthesisResponse.newBuilder().setAudio(ByteString.copyFrom(pcm)).build());
            }
            out.onNext(SynthesisResponse.newBuilder().setStatus(com.nuance.rpc.tts.v1.SynthesizerProto.Status.newBuilder()
                    .setCode(200).setMessage("OK")).build());
            out.onCompleted();
        }
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> o = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2)
            o.put(args[i].replaceFirst("^--", ""), args[i + 1]);
        TtsStandIn s = new TtsStandIn(Integer.parseInt(o.getOrDefault("grpc-port", "8080")),
                Integer.parseInt(o.getOrDefault("token-port", "8081")), o.getOrDefault("client-id", "demo-client"),
                o.getOrDefault("client-secret", "demo-secret"), Long.parseLong(o.getOrDefault("token-lifetime", "3600")),
                o.get("keystore"), o.getOrDefault("keystore-password", "changeit")).start();
        System.out.printf("synthesis service on 127.0.0.1:%d (%s), token service on http://127.0.0.1:%d/oauth2/token%n",
                s.grpcPort(), o.containsKey("keystore") ? "TLS" : "plaintext", s.tokenPort());
        s.grpc.awaitTermination();
    }
}
