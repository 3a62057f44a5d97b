package standin;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.imageio.ImageIO;

/**
 * Media under the resource prefix: covers and avatars (a plain image in a colour of their own),
 * model readings and works' audio (a tone of a pitch of their own).
 */
class Media implements StandInServer.Handler {

    private final State state;

    Media(StandInServer server) {
        state = server.state;
    }

    @Override
    public StandInServer.Reply handle(StandInServer.Request request) throws IOException {
        String path = request.path;
        int hash = path.hashCode();
        if (path.endsWith(".png")) {
            boolean avatar = path.startsWith("avatar/");
            return new StandInServer.Reply(200, "image/png", image(avatar ? 96 : 160, avatar ? 96 : 90, hash));
        }
        byte[] uploaded = path.startsWith("works/") ? state.audio.get(Integer.valueOf(path.substring(6, path.indexOf('.')))) : null;
        if (uploaded != null) {
            return new StandInServer.Reply(200, "audio/wav", uploaded);
        }
        if (path.endsWith(".mp3") || path.endsWith(".wav")) {
            // A model reading's piece is short; a work is a whole recitation.
            int millis = path.startsWith("works/") ? 8000 : 500;
            return new StandInServer.Reply(200, "audio/wav", tone(300 + Math.floorMod(hash, 500), millis));
        }
        return new StandInServer.Reply(404, "text/plain", ("no " + path).getBytes());
    }

    private static byte[] image(int width, int height, int hash) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor(Math.floorMod(hash, 360) / 360f, 0.35f, 0.9f));
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** 16 kHz mono 16-bit PCM in a WAV container. */
    static byte[] tone(int hertz, int millis) {
        int samples = 16 * millis;
        ByteBuffer wav = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVEfmt ".getBytes())
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(16000).putInt(32000)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(samples * 2);
        for (int i = 0; i < samples; i++) {
            wav.putShort((short) (8000 * Math.sin(2 * Math.PI * hertz * i / 16000.0)));
        }
        return wav.array();
    }
}
