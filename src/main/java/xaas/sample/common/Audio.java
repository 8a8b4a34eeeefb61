package xaas.sample.common;

import java.io.FileOutputStream;
import java.io.OutputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

public class Audio {

    /**
     * Takes audio as it arrives. A put with len 0 marks the end of the stream; later puts are
     * ignored.
     */
    public interface IAudioSink {
        interface Listener {
            void onPlayingStarted();
            void onPlayingStopped();
            void onPlayingError(String s);
            void onPlay(byte[] data, int len);
        }

        void start();
        void put(byte[] data, int len);
    }

    public static class AudioSinkFactory {
        /**
         * "microphone", in any case, is the audio output device; any other value is a file path.
         */
        public static IAudioSink create(String sink, int sampleRate, IAudioSink.Listener listener) {
            if (sink.equalsIgnoreCase("microphone"))
                return new MicrophoneSink(sampleRate, listener);
            return new FileSink(sink, listener);
        }
    }

    private abstract static class Sink implements IAudioSink {
        private final Listener listener;
        private boolean open = false;

        Sink(Listener listener) {
            this.listener = listener;
        }

        abstract void open() throws Exception;
        abstract void write(byte[] data, int len) throws Exception;
        abstract void close() throws Exception;

        @Override
        public synchronized void start() {
            listener.onPlayingStarted();
            try {
                open();
                open = true;
            } catch (Exception e) {
                listener.onPlayingError(e.toString());
            }
        }

        @Override
        public synchronized void put(byte[] data, int len) {
            if (!open)
                return;
            try {
                if (len > 0) {
                    write(data, len);
                    listener.onPlay(data, len);
                    return;
                }
                open = false;
                close();
                listener.onPlayingStopped();
            } catch (Exception e) {
                open = false;
                listener.onPlayingError(e.toString());
            }
        }
    }

    /**
     * Writes the audio bytes to a file as they come.
     */
    public static class FileSink extends Sink {
        private final String path;
        private OutputStream out;

        public FileSink(String path, Listener listener) {
            super(listener);
            this.path = path;
        }

        void open() throws Exception {
            out = new FileOutputStream(path);
        }

        void write(byte[] data, int len) throws Exception {
            out.write(data, 0, len);
        }

        void close() throws Exception {
            out.close();
        }
    }

    /**
     * Plays 16-bit signed little-endian mono PCM on the audio output device as it arrives; the
     * end mark returns once all of it has played.
     */
    public static class MicrophoneSink extends Sink {
        private final AudioFormat format;
        private SourceDataLine line;

        public MicrophoneSink(int sampleRate, Listener listener) {
            super(listener);
            format = new AudioFormat(sampleRate, 16, 1, true, false);
        }

        void open() throws Exception {
            line = AudioSystem.getSourceDataLine(format);
            line.open(format);
            line.start();
        }

        void write(byte[] data, int len) throws Exception {
            line.write(data, 0, len);
        }

        void close() throws Exception {
            line.drain();
            line.close();
        }
    }
}
