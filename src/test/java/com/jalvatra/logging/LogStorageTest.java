/*
 * Drives the log storage through its public calls after setting fields by reflection: reading must
 * give one stream over all files, oldest modified value first, or report a LogStreamException, and
 * logging must pass entries on in batches of the set size, with close sending the rest. Read
 * results go into a blocking queue and are awaited with a timeout, so they may arrive from another
 * thread.
 */
package com.jalvatra.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import unique.packagename.AppTestSupport;

/**
 * Nothing in the app builds these classes yet (they have no constructors taking their parts), so
 * the parts are put in place the way a constructor would.
 */
public class LogStorageTest extends AppTestSupport {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * getDeclaredField looks only at the object's own class, so the field must be declared there
     * and not inherited; returning the object lets calls chain.
     */
    private static <T> T with(T target, String field, Object value) throws Exception {
        Field f = target.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.set(target, value);
        return target;
    }

    /**
     * A null text creates no file, giving a LogFile whose file does not exist.
     */
    private LogFile logFile(String name, long modified, String text) throws Exception {
        File file = new File(folder.getRoot(), name);
        if (text != null) {
            FileOutputStream out = new FileOutputStream(file);
            out.write(text.getBytes("UTF-8"));
            out.close();
        }
        return with(with(new LogFile(), "file", file), "modified", modified);
    }

    private static BufferedLogger buffer(int size, final List<LogEntryBatch> batches) throws Exception {
        return with(with(new BufferedLogger(), "batchSize", size), "listener", new LogBatchListener() {
            public void onBatch(LogTarget source, LogEntryBatch batch) {
                batches.add(batch);
            }
        });
    }

    @Test
    public void readingGivesAllFilesOldestFirstAsOneStreamOrAnError() throws Exception {
        // Added out of order by modified value (2000, 1000, 1500); the expected text needs the
        // 1000 file first, nothing from the empty 1500 file, then the 2000 file.
        TreeSet<LogFile> files = new TreeSet<LogFile>();
        files.add(logFile("b.log", 2000, "second\n"));
        files.add(logFile("a.log", 1000, "first\n"));
        files.add(logFile("empty.log", 1500, ""));
        FileLogStorage storage = with(with(new FileLogStorage(), "files", files), "executor",
                Executors.newSingleThreadExecutor());
        final LinkedBlockingQueue<Object> results = new LinkedBlockingQueue<Object>();
        LogStreamHandler handler = new LogStreamHandler() {
            public void onStream(LogStorage source, InputStream stream) {
                try {
                    byte[] buffer = new byte[64];
                    int n = stream.read(buffer);
                    // Records the first read and the result of the next: the assertion needs one
                    // 64-byte read to return both files' 13 bytes and the next to return -1.
                    results.add(new String(buffer, 0, n, "UTF-8") + "|" + stream.read(buffer));
                    stream.close();
                } catch (Exception e) {
                    results.add(e);
                }
            }

            public void onError(LogStorage source, Exception error) {
                results.add(error);
            }
        };
        storage.readLogs(handler);
        assertEquals("first\nsecond\n|-1", results.poll(3, TimeUnit.SECONDS));

        // The set object is the storage's own, so the missing file joins the next read; the
        // failure may come through onError or from reading in onStream, since both add to the
        // queue.
        files.add(logFile("gone.log", 3000, null));
        storage.readLogs(handler);
        assertTrue(results.poll(3, TimeUnit.SECONDS) instanceof LogStreamException);

        // Reads a one-file stream byte by byte until -1.
        ConcatInputStream single = new ConcatInputStream(new LogFile[] { logFile("c.log", 1, "ab") });
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = single.read()) >= 0; ) {
            out.write(b);
        }
        assertEquals("ab", out.toString("UTF-8"));
    }

    @Test
    public void entriesAreHandedOnInFullBatchesAndTheRestOnFlush() throws Exception {
        List<LogEntryBatch> batches = new ArrayList<LogEntryBatch>();
        BufferedLogger logger = buffer(2, batches);
        FileLogStorage storage = with(with(new FileLogStorage(), "buffer", logger), "executor",
                Executors.newSingleThreadExecutor());
        storage.log(1L, 3, "tag", "one");
        // With batch size 2, nothing goes out after one entry; after three, exactly one full batch
        // has gone out.
        assertTrue(batches.isEmpty());
        storage.log(2L, 3, "tag", "two");
        storage.log(3L, 3, "tag", "three");
        assertEquals(1, batches.size());
        assertTrue(batches.get(0).isFull());

        // close hands on the partial batch left over; a later flush with nothing buffered sends no
        // empty batch.
        storage.close();
        assertEquals(2, batches.size());
        assertFalse(batches.get(1).isFull());
        logger.flush();
        assertEquals(2, batches.size());
    }
}
