package app.media.mp4;

import static app.Looping.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.dallania.media.format.mp4.Mp4ExtractorJni;
import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.MediaFormatHolder;
import com.google.android.exoplayer.SampleHolder;
import com.google.android.exoplayer.SampleSource;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.subtitle.SubtitleSource;
import rational.Fraction;
import rational.FractionPair;
import standin.StandInServer;

/** Job 14: the MP4 pipeline on sample.mp4 from the stand-in server (ranges answered 206 with Content-Range). */
@RunWith(RobolectricTestRunner.class)
public class Mp4PipelineTest {
    static final String MEDIA = "https://app.example/media/sample.mp4";
    StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    static SubtitleSource load(String url) throws Exception {
        SubtitleSource source = new SubtitleSource();
        boolean[] told = {false};
        source.listener = () -> told[0] = true;
        source.load(new URL(url), "test-agent");
        await(() -> told[0]);
        return source;
    }

    static FractionPair range(long startS, long lengthS) {
        return new FractionPair(new Fraction(startS, 1), new Fraction(lengthS, 1));
    }

    static Mp4SampleSource chunk(SubtitleSource loaded, FractionPair range) throws Exception {
        return new Mp4SampleSource(new Mp4ExtractorJni(loaded.parser), null, range, new URL(MEDIA), "test-agent");
    }

    /** Reads every track to its end, in turns as the renderers do; returns the sample times. */
    static List<List<Long>> readAll(SampleSource.SampleSourceReader reader) throws Exception {
        List<List<Long>> times = new ArrayList<>();
        boolean[] ended = new boolean[reader.getTrackCount()];
        MediaFormatHolder format = new MediaFormatHolder();
        SampleHolder holder = new SampleHolder(SampleHolder.BUFFER_REPLACEMENT_MODE_NORMAL);
        for (int i = 0; i < ended.length; i++) {
            times.add(new ArrayList<>());
        }
        for (int i = 0; i < 3000; i++) {
            int track = i % ended.length;
            if (ended[track]) {
                continue;
            }
            holder.data = null;
            reader.continueBuffering(track, 0);
            reader.readDiscontinuity(track);
            int result = reader.readData(track, 0, format, holder);
            ended[track] = result == SampleSource.END_OF_STREAM;
            if (result == SampleSource.SAMPLE_READ) {
                times.get(track).add(holder.timeUs);
            } else if (result == SampleSource.NOTHING_READ) {
                Thread.sleep(2);
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (ended[0] && ended[ended.length - 1]) {
                return times;
            }
        }
        throw new AssertionError("no end of stream " + times);
    }

    @Test
    public void subtitleSourceGivesCuesAndIntro() throws Exception {
        SubtitleSource source = load(MEDIA);
        assertEquals(0, source.status);
        assertTrue(source.introFound);
        long[] cuesMs = source.cues.stream().mapToLong(f -> f.toDenominator(1000).numerator).toArray();
        assertEquals("[0, 2000, 4000, 6000]", Arrays.toString(cuesMs));
        assertEquals("bytes=0-99", server.requests("media").get(0).get("@range"));
    }

    @Test
    public void sampleSourceReadsOneRange() throws Exception {
        Mp4SampleSource source = chunk(load(MEDIA), range(2, 2));
        assertTrue(source.prepare(0));
        assertEquals(2, source.getTrackCount());
        MediaFormat video = source.getFormat(0);
        MediaFormat audio = source.getFormat(1);
        assertEquals("video/avc", video.mimeType);
        assertEquals(160, video.width);
        assertEquals("audio/mp4a-latm", audio.mimeType);
        assertEquals(22050, audio.sampleRate);
        List<List<Long>> times = readAll(source);
        // 5 fps video from its key frame at 2 s, AAC frames of 1024 at 22050 Hz; times from the range start
        assertEquals(8, times.get(0).size());
        assertTrue(Collections.max(times.get(0)) < 2_000_000);
        assertEquals(43, times.get(1).size());
        assertEquals(1_950_476L, (long) times.get(1).get(42));
    }

    @Test
    public void chunkedStreamPlaysTwoRangesAsOne() throws Exception {
        SubtitleSource loaded = load(MEDIA);
        ChunkedSampleStream stream = new ChunkedSampleStream(new Handler(Looper.getMainLooper()));
        Mp4SampleSource first = chunk(loaded, range(0, 2));
        stream.addChunk(first, range(0, 2), range(0, 2));
        stream.addChunk(chunk(loaded, range(4, 2)), range(4, 2), range(2, 2));
        stream.register();
        assertTrue(stream.prepare(0));
        List<List<Long>> times = readAll(stream);
        List<Long> audio = times.get(1);
        assertEquals(13, times.get(0).size());
        assertEquals(86, audio.size());
        // the second range (4 s to 6 s of the file) follows the first at 2 s of the stream
        assertEquals(2_000_000L, (long) audio.get(43));
        assertEquals(3_950_476L, (long) audio.get(85));
        stream.release();
        assertNull(first.extractor);
    }

    /** The stand-in server answers every Range with Content-Range, so this plain 200 comes from a server of the test's own. */
    @Test
    public void answerWithoutContentRangeFailsTheLoad() throws Exception {
        byte[] file = Files.readAllBytes(Paths.get("stubs/media/sample.mp4"));
        HttpServer plain = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        plain.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "video/mp4");
            exchange.sendResponseHeaders(200, file.length);
            exchange.getResponseBody().write(file);
            exchange.close();
        });
        plain.start();
        try {
            SubtitleSource source = load("http://127.0.0.1:" + plain.getAddress().getPort() + "/sample.mp4");
            assertEquals(1, source.status);
            assertFalse(source.introFound);
        } finally {
            plain.stop(0);
        }
    }
}
