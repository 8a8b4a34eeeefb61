package xaas.sample.common;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

/**
 * Keeps one random id for this user, made on the first run in a file under the home directory.
 */
public class UserIDManager {

    public static UserIDManager createUserIDManager() {
        return new UserIDManager();
    }

    public String getUserID() {
        Path file = Path.of(System.getProperty("user.home"), ".tts-client-user-id");
        synchronized (UserIDManager.class) {
            try {
                if (Files.exists(file))
                    return Files.readString(file).trim();
                String id = UUID.randomUUID().toString();
                Files.writeString(file, id);
                return id;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
