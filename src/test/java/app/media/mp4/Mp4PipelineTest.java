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
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

    static long downloadThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("HTTPDownloadTask")).count();
    }

    @Test
    public void subtitleSourceGivesCuesAndIntro() throws Exception {
        long threads = downloadThreads();
        SubtitleSource source = load(MEDIA);
        // the threads of the head, moov and intro downloads end with them
        await(() -> downloadThreads() <= threads);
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
        // a seek past the range's end ends both tracks, and a later seek back reads the range again
        source.seekToUs(3_000_000);
        readAll(source);
        source.seekToUs(0);
        assertEquals(8, readAll(source).get(0).size());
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

    /** Loads sample.mp4 from a server of the test's own, which answers each request with answer. */
    static SubtitleSource loadFrom(HttpHandler answer) throws Exception {
        HttpServer own = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        own.createContext("/", answer);
        own.start();
        try {
            return load("http://127.0.0.1:" + own.getAddress().getPort() + "/sample.mp4");
        } finally {
            own.stop(0);
        }
    }

    /** Answers the Range with 206 and Content-Range as the stand-in server does; chunked sends no Content-Length. */
    static void answerRange(HttpExchange exchange, byte[] file, boolean chunked) throws IOException {
        Matcher m = Pattern.compile("bytes=(\\d+)-(\\d+)").matcher(exchange.getRequestHeaders().getFirst("Range"));
        assertTrue(m.find());
        int start = Integer.parseInt(m.group(1));
        int length = Integer.parseInt(m.group(2)) - start + 1;
        exchange.getResponseHeaders().add("Content-Type", "video/mp4");
        exchange.getResponseHeaders().add("Content-Range", "bytes " + m.group(1) + "-" + m.group(2) + "/" + file.length);
        exchange.sendResponseHeaders(206, chunked ? 0 : length);
        exchange.getResponseBody().write(file, start, length);
        exchange.close();
    }

    /** The stand-in server answers every Range with Content-Range and Content-Length, so these answers come from a server of the test's own. */
    @Test
    public void unusableAnswersFailTheLoad() throws Exception {
        byte[] file = Files.readAllBytes(Paths.get("stubs/media/sample.mp4"));
        List<SubtitleSource> failed = new ArrayList<>();
        // the whole file with 200 and no Content-Range
        failed.add(loadFrom(exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "video/mp4");
            exchange.sendResponseHeaders(200, file.length);
            exchange.getResponseBody().write(file);
            exchange.close();
        }));
        // the range in chunks, without Content-Length
        failed.add(loadFrom(exchange -> answerRange(exchange, file, true)));
        // the intro check's range, the third request after the head and the moov, refused
        int[] requests = {0};
        failed.add(loadFrom(exchange -> {
            if (++requests[0] < 3) {
                answerRange(exchange, file, false);
            } else {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            }
        }));
        for (SubtitleSource source : failed) {
            assertEquals(1, source.status);
            assertFalse(source.introFound);
        }
        assertEquals(3, requests[0]);
    }
}
