/*
 * Opens and keeps a gRPC channel. The builder gathers target, timeout, security, scope and
 * credentials, and build() runs connect() on the calling thread before it returns, so every
 * listener call of the first attempt happens inside build(). connect optionally fetches a token,
 * builds the channel, polls it until READY or the deadline, and then hands the channel and token
 * to OnConnected. Token renewal runs on one daemon scheduler thread using the same config, and
 * shutdownNow stops both renewal and the channel.
 */
package xaas.sample.common;

import io.grpc.ConnectivityState;
import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * A gRPC channel to the service, signed in with OAuth when credentials are given. build()
 * connects and reports through IListener; a token is renewed in the background before it expires.
 */
public class ManagedConnection {

    /**
     * Order of calls: OnStart, then OnAuthenticateStart followed by OnAuthenticated or
     * OnAuthenticateError when credentials are set, then OnConnected or OnError. OnAuthenticated
     * and OnAuthenticateError can also come later from the renewal thread, and OnDisconnected
     * comes from shutdownNow.
     */
    public interface IListener {
        void OnStart();
        void OnAuthenticateStart();
        void OnAuthenticated(Token token);
        void OnAuthenticateError();
        void OnConnected(ManagedChannel channel, Token token);
        void OnError(String error);
        void OnDisconnected();
    }

    public static class ManagedConnectionBuilder {
        private String targetURL;
        /**
         * Milliseconds. The default 0 sets a deadline that has already passed, so connect fails
         * unless the first getState already reports READY.
         */
        private long connectionTimeout;
        private IListener listener;
        private boolean secure = false;
        /**
         * Only read when creds is set. A null scope then makes Authenticate throw, which is
         * reported as OnAuthenticateError.
         */
        private Authenticator.Scope scope;
        private Credentials creds;

        public ManagedConnectionBuilder targetURL(String targetURL) {
            this.targetURL = targetURL;
            return this;
        }

        public ManagedConnectionBuilder connectionTimeout(long connectionTimeout) {
            this.connectionTimeout = connectionTimeout;
            return this;
        }

        public ManagedConnectionBuilder listener(IListener listener) {
            this.listener = listener;
            return this;
        }

        public ManagedConnectionBuilder useTransportSecurity() {
            this.secure = true;
            return this;
        }

        public ManagedConnectionBuilder scope(Authenticator.Scope scope) {
            this.scope = scope;
            return this;
        }

        public ManagedConnectionBuilder creds(Credentials creds) {
            this.creds = creds;
            return this;
        }

        /**
         * Blocks for the token request plus up to the connection timeout. The object is returned
         * even on failure, and its channel is then null or shut down.
         */
        public ManagedConnection build() {
            ManagedConnection connection = new ManagedConnection(this);
            connection.connect();
            return connection;
        }
    }

    private final ManagedConnectionBuilder config;
    /**
     * A daemon thread, so a pending renewal does not keep the JVM alive once other threads end.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "managed-connection");
        t.setDaemon(true);
        return t;
    });
    /**
     * Volatile because shutdownNow may run on a different thread from the one that set it in
     * connect.
     */
    private volatile ManagedChannel channel;

    private ManagedConnection(ManagedConnectionBuilder config) {
        this.config = config;
    }

    public static ManagedConnectionBuilder createBuilder() {
        return new ManagedConnectionBuilder();
    }

    public long getConnectionTimeout() {
        return config.connectionTimeout;
    }

    /**
     * Signs in, then waits until the channel is ready; the connection timeout counts from the start.
     */
    private void connect() {
        // The deadline is taken before sign-in, so time spent on the token request counts against
        // the connection timeout.
        long deadline = System.currentTimeMillis() + config.connectionTimeout;
        IListener listener = config.listener;
        listener.OnStart();
        Token token = null;
        // Without credentials, no token is fetched, the channel opens without sign-in and no
        // renewal is scheduled.
        if (config.creds != null) {
            listener.OnAuthenticateStart();
            try {
                token = Authenticator.Authenticate(config.creds, config.scope);
            } catch (Exception e) {
                listener.OnAuthenticateError();
                // Returns before any channel is built; OnError is not called in this case.
                return;
            }
            listener.OnAuthenticated(token);
        }
        try {
            ManagedChannelBuilder<?> builder = ManagedChannelBuilder.forTarget(config.targetURL);
            if (config.secure)
                builder.useTransportSecurity();
            else
                builder.usePlaintext();
            channel = builder.build();
            ConnectivityState state;
            // getState(true) asks an idle channel to start connecting. The state is polled every
            // 10 ms, or over the remaining time if that is shorter. Example: a 300 ms timeout
            // against a port that refuses ends in OnError, naming the last state seen, such as
            // TRANSIENT_FAILURE.
            while ((state = channel.getState(true)) != ConnectivityState.READY) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    channel.shutdownNow();
                    listener.OnError("not connected to " + config.targetURL + " within "
                            + config.connectionTimeout + "ms (" + state + ")");
                    return;
                }
                Thread.sleep(Math.min(left, 10));
            }
        } catch (Exception e) {
            // The channel is null here only if builder.build itself threw.
            if (channel != null)
                channel.shutdownNow();
            listener.OnError(e.toString());
            return;
        }
        // Renewal is scheduled only after OnConnected has returned.
        listener.OnConnected(channel, token);
        if (token != null)
            scheduleRenewal(token);
    }

    /**
     * Signs in again once four fifths of the token's remaining lifetime have passed.
     */
    private void scheduleRenewal(Token token) {
        // Example: a token with 3600 s left is renewed after 2880 s, one with 1 s left after about
        // 800 ms, and an expired one at once, because a negative remainder is clamped to 0.
        long delay = Math.max(0, token.getExpiresAt() - System.currentTimeMillis()) * 4 / 5;
        scheduler.schedule(() -> {
            try {
                Token renewed = Authenticator.Authenticate(config.creds, config.scope);
                config.listener.OnAuthenticated(renewed);
                // Each success schedules the next renewal. A failure reports OnAuthenticateError,
                // and no further renewal is scheduled while the channel stays open.
                scheduleRenewal(renewed);
            } catch (Exception e) {
                config.listener.OnAuthenticateError();
            }
        }, delay, TimeUnit.MILLISECONDS);
    }

    public void shutdownNow() {
        // The scheduler is stopped first so that no queued renewal runs during teardown.
        // OnDisconnected is called even when connect never made a channel.
        scheduler.shutdownNow();
        if (channel != null)
            channel.shutdownNow();
        config.listener.OnDisconnected();
    }
}
