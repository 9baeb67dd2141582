/*
 * Stand-in for the native meeting engine (the JNI libraries that MeetingCore loads): its sharing
 * parts, which the shadows of MultiWhiteBoard, RemoteFileConvert and VncViewMP play. It keeps
 * each room's file server (a folder tree of converted documents, their pages as pictures), the
 * room's whiteboards with their pages and marks, the conversion jobs, the screen this client
 * hosts and the one it views. Answers go through the callbacks the client registered, on the main
 * looper, as the engine's threads would (the file server at its own pace, STEP_MS a report). The
 * static methods marked "test" let a test play the file server or another participant.
 */
package com.drabefen.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;

import com.drabefen.nativeapi.adaptor.FileListItem;
import com.drabefen.nativeapi.adaptor.RoomInfo;
import com.drabefen.nativeapi.adaptor.WBGraphics;
import com.drabefen.nativeapi.adaptor.WbData;
import com.drabefen.nativeapi.interfaces.MultiWhiteBoardNotify;
import com.drabefen.nativeapi.interfaces.RemoteFileConvertNotify;
import com.drabefen.nativeapi.interfaces.VncViewMPNotify;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class ShareEngine {

    /** The parent guid of a room's root folder, and the file types of the room's file list. */
    public static final String ROOT_PARENT_GUID = "00000000,0000,0000,00,00,00,00,00,00,00,00";
    public static final int TYPE_FILE = 2;
    public static final int TYPE_ROOT_DIR = 4;

    /** Upload states (FileConvertInfo.UploadState) and the server's "file too large". */
    public static final int UPLOAD_UPLOADING = 1;
    public static final int UPLOAD_TOO_LARGE = 5;
    /** Conversion states (FileConvertInfo.ConvertState). */
    public static final int CONVERT_WAITING = 0;
    public static final int CONVERT_CONVERTING = 1;
    public static final int CONVERT_FAILED = 2;

    /** The file server takes files up to this size. */
    public static final long MAX_UPLOAD = 50L * 1024 * 1024;
    /** Formats the file server converts. */
    private static final List<String> DOCUMENT_FORMATS = Arrays.asList(
            "txt", "doc", "docx", "ppt", "pptx", "xls", "xlsx", "pdf");
    /** Size of a converted page, and of a new blank board. */
    public static final int PAGE_WIDTH = 794;
    public static final int PAGE_HEIGHT = 1123;
    public static final int BOARD_WIDTH = 1920;
    public static final int BOARD_HEIGHT = 1080;
    private static final int LINES_PER_PAGE = 40;
    private static final long UPLOAD_CHUNK = 256 * 1024;
    /** The file server's pace: one report every STEP_MS. */
    public static final long STEP_MS = 200;

    /** A document on a room's file server. */
    public static final class Document {
        public final FileListItem item;
        public final List<File> pages = new ArrayList<>();

        Document(FileListItem item) {
            this.item = item;
        }
    }

    /** A room's file server: its file list and the converted documents by guid. */
    private static final class FileServer {
        final List<FileListItem> items = new ArrayList<>();
        final Map<String, Document> documents = new HashMap<>();
        final String rootGuid;

        FileServer(long roomId) {
            rootGuid = guid();
            FileListItem root = new FileListItem();
            root.guidFile = rootGuid;
            root.guidParent = ROOT_PARENT_GUID;
            root.fileDisplayName = "Room " + roomId;
            root.fileType = TYPE_ROOT_DIR;
            items.add(root);
        }
    }

    /** A page of a board. */
    public static final class Page {
        public final int index;
        public final int width;
        public final int height;
        public final String imagePath;
        public final List<WBGraphics.WBPointGraphics> marks = new ArrayList<>();

        Page(int index, int width, int height, String imagePath) {
            this.index = index;
            this.width = width;
            this.height = height;
            this.imagePath = imagePath;
        }
    }

    /** A whiteboard of the room. */
    public static final class Board {
        public final long id;
        public final String title;
        public final String fileGuid;
        public final List<Page> pages = new ArrayList<>();
        public int currentPage = 1;

        Board(long id, String title, String fileGuid) {
            this.id = id;
            this.title = title;
            this.fileGuid = fileGuid;
        }
    }

    /** The screen this client hosts. */
    public static final class Host {
        public int width;
        public int height;
        public int quality;
        public int frames;
        public byte[] lastFrame;
    }

    /** The remote screen this client views. */
    public static final class Viewer {
        public final long userId;
        final VncViewMPNotify notify;
        public SurfaceView view;
        public boolean firstFrameShown;

        Viewer(long userId, VncViewMPNotify notify) {
            this.userId = userId;
            this.notify = notify;
        }
    }

    private static final class Job {
        final long id;
        final String parentGuid;
        final File file;
        final int maxPages;
        boolean canceled;

        Job(long id, String parentGuid, File file, int maxPages) {
            this.id = id;
            this.parentGuid = parentGuid;
            this.file = file;
            this.maxPages = maxPages;
        }
    }

    private static final Map<Long, FileServer> servers = new HashMap<>();
    private static final Map<Long, Board> boards = new LinkedHashMap<>();
    private static final Map<Long, Job> jobs = new HashMap<>();
    private static MultiWhiteBoardNotify boardNotify;
    private static String boardCacheDir;
    private static RemoteFileConvertNotify convertNotify;
    private static Host host;
    private static Viewer viewer;
    private static boolean fileServerReachable = true;
    private static long nextBoardId = 100;
    private static long nextMarkId = 1;
    private static long nextJobId = 1;
    private static int nextGuid = 1;
    private static int blankBoards;

    private ShareEngine() {
    }

    /** Forgets every room's files and boards, as a new engine process would. */
    public static synchronized void reset() {
        servers.clear();
        boards.clear();
        jobs.clear();
        boardNotify = null;
        boardCacheDir = null;
        convertNotify = null;
        host = null;
        viewer = null;
        fileServerReachable = true;
        nextBoardId = 100;
        nextMarkId = 1;
        nextJobId = 1;
        nextGuid = 1;
        blankBoards = 0;
    }

    private static String guid() {
        return String.format(Locale.US, "%08x,0000,0000,00,00,00,00,00,00,00,%02x", nextGuid++, nextGuid % 256);
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static void postLater(long delayMs, Runnable runnable) {
        new Handler(Looper.getMainLooper()).postDelayed(runnable, delayMs);
    }

    private static File serverDir() {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "engine-file-server");
        dir.mkdirs();
        return dir;
    }

    /** The file server of the room the client entered; null outside a room. */
    private static FileServer server() {
        RoomInfo room = Engine.peekCurrentRoom();
        if (room == null || room.roomID <= 0) {
            return null;
        }
        return servers.computeIfAbsent(room.roomID, FileServer::new);
    }

    // ---- the room's file list (ConfDataContainer.getRoomFileList) ----

    static synchronized FileListItem[] roomFileList() {
        FileServer server = server();
        if (server == null) {
            return null;
        }
        FileListItem[] list = new FileListItem[server.items.size()];
        for (int i = 0; i < list.length; i++) {
            list[i] = Engine.copy(server.items.get(i));
        }
        return list;
    }

    // ---- conversion (RemoteFileConvert) ----

    static synchronized boolean initConvert(RemoteFileConvertNotify notify) {
        convertNotify = notify;
        return notify != null;
    }

    static synchronized void releaseConvert() {
        convertNotify = null;
        for (Job job : jobs.values()) {
            job.canceled = true;
        }
        jobs.clear();
    }

    /**
     * Starts a job on the room's file server: 0 outside a room, for an unknown folder or a file
     * that cannot be read. The upload then reports its progress chunk by chunk (or fails: a file
     * over MAX_UPLOAD is refused with status 5), the conversion reports waiting and converting,
     * and the document is saved in the folder with its pages (at most maxPages).
     */
    static synchronized long convert(String parentGuid, String path, int maxPages) {
        FileServer server = server();
        File file = path == null ? null : new File(path);
        if (server == null || convertNotify == null || file == null || !file.canRead() || file.isDirectory()
                || findItem(server, parentGuid) == null) {
            return 0;
        }
        final Job job = new Job(nextJobId++, parentGuid, file, Math.max(1, maxPages));
        jobs.put(job.id, job);
        final long total = file.length();
        if (total > MAX_UPLOAD) {
            report(job, 0, n -> n.onFileUploadState(job.id, total, 0, UPLOAD_TOO_LARGE));
            jobs.remove(job.id);
            return job.id;
        }
        long at = 0;
        // Upload progress here is only timed, one UPLOAD_CHUNK a STEP_MS, and no byte of the file
        // leaves the device, unlike the engine, whose upload sends the file to the room's file
        // server at the network's pace.
        for (long sent = 0; ; sent = Math.min(total, sent + UPLOAD_CHUNK)) {
            final long done = sent;
            at += STEP_MS;
            report(job, at, n -> n.onFileUploadState(job.id, total, done, UPLOAD_UPLOADING));
            if (sent >= total) {
                break;
            }
        }
        report(job, at + STEP_MS, n -> n.onFileConvertState(job.id, null, CONVERT_WAITING, 0, 1));
        report(job, at + 2 * STEP_MS, n -> n.onFileConvertState(job.id, null, CONVERT_CONVERTING, 0, 1));
        postLater(at + 3 * STEP_MS, () -> finishJob(job));
        return job.id;
    }

    private interface ConvertReport {
        void to(RemoteFileConvertNotify notify);
    }

    private static void report(final Job job, long delayMs, final ConvertReport report) {
        postLater(delayMs, () -> {
            RemoteFileConvertNotify target;
            synchronized (ShareEngine.class) {
                target = job.canceled ? null : convertNotify;
            }
            if (target != null) {
                report.to(target);
            }
        });
    }

    private static void finishJob(final Job job) {
        final Document document;
        synchronized (ShareEngine.class) {
            jobs.remove(job.id);
            if (job.canceled || convertNotify == null) {
                return;
            }
            FileServer server = server();
            String name = job.file.getName();
            int dot = name.lastIndexOf('.');
            String ext = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.US);
            if (server == null || !DOCUMENT_FORMATS.contains(ext)) {
                document = null;
            } else {
                // No Office or PDF content is read here: a txt file is paged by its lines and any
                // other accepted format becomes a single page bearing the file name, whereas the
                // engine's file server renders the document's own pages.
                document = addDocument(server, job.parentGuid, dot < 0 ? name : name.substring(0, dot), ext,
                        pagesOf(job.file, ext), job.maxPages);
            }
        }
        if (document == null) {
            report(job, 0, n -> n.onFileConvertState(job.id, null, CONVERT_FAILED, 0, 0));
        } else {
            report(job, 0, n -> n.onFileSaveState(job.id, document.item.guidFile, 0));
        }
    }

    static synchronized void cancelJob(long fileId) {
        Job job = jobs.remove(fileId);
        if (job != null) {
            job.canceled = true;
        }
    }

    /** The text of each page: a text file's lines, LINES_PER_PAGE a page; other files one page. */
    private static List<List<String>> pagesOf(File file, String ext) {
        List<List<String>> pages = new ArrayList<>();
        if ("txt".equals(ext)) {
            try {
                pages = paginate(Files.readAllLines(file.toPath(), StandardCharsets.UTF_8));
            } catch (IOException e) {
                // unreadable: one page with the file's name
            }
        }
        if (pages.isEmpty()) {
            pages.add(java.util.Collections.singletonList(file.getName()));
        }
        return pages;
    }

    /** The lines in pages of LINES_PER_PAGE. */
    private static List<List<String>> paginate(List<String> lines) {
        List<List<String>> pages = new ArrayList<>();
        for (int i = 0; i < lines.size(); i += LINES_PER_PAGE) {
            pages.add(lines.subList(i, Math.min(lines.size(), i + LINES_PER_PAGE)));
        }
        return pages;
    }

    private static FileListItem findItem(FileServer server, String guid) {
        for (FileListItem item : server.items) {
            if (item.guidFile.equals(guid)) {
                return item;
            }
        }
        return null;
    }

    /** Renders the pages and saves the document in the folder. */
    private static Document addDocument(FileServer server, String parentGuid, String name, String ext,
                                        List<List<String>> texts, int maxPages) {
        FileListItem item = new FileListItem();
        item.guidFile = guid();
        item.guidParent = parentGuid;
        item.fileDisplayName = name;
        item.fileExName = ext;
        item.fileType = TYPE_FILE;
        Document document = new Document(item);
        File dir = new File(serverDir(), Integer.toHexString(item.guidFile.hashCode()));
        dir.mkdirs();
        for (int i = 0; i < texts.size() && i < maxPages; i++) {
            File page = new File(dir, "page" + (i + 1) + ".jpg");
            renderPage(page, texts.get(i));
            document.pages.add(page);
        }
        server.items.add(item);
        server.documents.put(item.guidFile, document);
        return document;
    }

    private static void renderPage(File target, List<String> lines) {
        Bitmap bitmap = Bitmap.createBitmap(PAGE_WIDTH, PAGE_HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setTextSize(20);
        for (int i = 0; i < lines.size(); i++) {
            canvas.drawText(lines.get(i), 40, 60 + i * 26, paint);
        }
        try (OutputStream out = new FileOutputStream(target)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            target.delete();
        }
        bitmap.recycle();
    }

    // ---- whiteboards (MultiWhiteBoard) ----

    static synchronized boolean initBoards(MultiWhiteBoardNotify notify, String cacheDir) {
        boardNotify = notify;
        boardCacheDir = cacheDir;
        return notify != null;
    }

    static synchronized void releaseBoards() {
        boardNotify = null;
    }

    private interface BoardReport {
        void to(MultiWhiteBoardNotify notify);
    }

    private static void report(final BoardReport report) {
        post(() -> {
            MultiWhiteBoardNotify target;
            synchronized (ShareEngine.class) {
                target = boardNotify;
            }
            if (target != null) {
                report.to(target);
            }
        });
    }

    /** The board as the client is told it; pages only when withPages. */
    private static WbData.PWBData data(Board board, boolean withPages) {
        WbData.PWBData data = new WbData.PWBData();
        data.document.fileGuid = board.fileGuid == null ? "" : board.fileGuid;
        data.document.fileName = board.title;
        data.document.pageCount = board.pages.size();
        if (withPages) {
            data.document.pageVector = new WbData.WBPageData[board.pages.size()];
            for (int i = 0; i < board.pages.size(); i++) {
                Page page = board.pages.get(i);
                WbData.WBPageData pageData = new WbData.WBPageData();
                pageData.pageIndex = page.index;
                pageData.pageSize.cx = page.width;
                pageData.pageSize.cy = page.height;
                pageData.imagePath = page.imagePath;
                pageData.graphicsobjList.addAll(Arrays.asList(marks(page)));
                data.document.pageVector[i] = pageData;
            }
        }
        return data;
    }

    private static WBGraphics.WBGraphicsObj[] marks(Page page) {
        WBGraphics.WBGraphicsObj[] copies = new WBGraphics.WBGraphicsObj[page.marks.size()];
        for (int i = 0; i < copies.length; i++) {
            copies[i] = copyMark(page.marks.get(i));
        }
        return copies;
    }

    private static WBGraphics.WBPointGraphics copyMark(WBGraphics.WBPointGraphics mark) {
        WBGraphics.WBPointGraphics copy = new WBGraphics.WBPointGraphics();
        copy.objId = mark.objId;
        copy.tool = mark.tool;
        copy.color = mark.color;
        copy.width = mark.width;
        copy.point = new Point[mark.point == null ? 0 : mark.point.length];
        for (int i = 0; i < copy.point.length; i++) {
            copy.point[i] = new Point(mark.point[i]);
        }
        return copy;
    }

    static synchronized long openNew() {
        if (server() == null || boardNotify == null) {
            return -1;
        }
        Board board = new Board(nextBoardId++, "Whiteboard " + (++blankBoards), null);
        board.pages.add(new Page(1, BOARD_WIDTH, BOARD_HEIGHT, null));
        boards.put(board.id, board);
        final WbData.PWBData data = data(board, true);
        final long id = board.id;
        report(n -> n.onWbOpened(id, data));
        return id;
    }

    /**
     * A document of the room's file server: -1 when the server cannot be reached or has no such
     * document. Its pages are fetched into the client's cache, then reported.
     */
    static synchronized long openFromServer(FileListItem item) {
        FileServer server = server();
        Document document = server == null || item == null ? null : server.documents.get(item.guidFile);
        // fileServerReachable is checked only when a document is opened; convert goes on as if the
        // server answered, unlike the engine, whose upload would fail when the file server cannot
        // be reached.
        if (!fileServerReachable || document == null || boardNotify == null) {
            return -1;
        }
        final Board board = new Board(nextBoardId++, document.item.fileDisplayName, document.item.guidFile);
        boards.put(board.id, board);
        final long id = board.id;
        final WbData.PWBData opened = data(board, false);
        opened.document.pageCount = document.pages.size();
        report(n -> n.onWbOpened(id, opened));
        report(n -> n.onWbLoading(id));
        final List<File> sources = new ArrayList<>(document.pages);
        // The pages are copied from this process's own folder rather than downloaded from the file
        // server, so a fetch takes no network time and fails only on a local I/O error.
        post(() -> fetchPages(board, sources));
        return id;
    }

    private static void fetchPages(Board board, List<File> sources) {
        boolean fetched = true;
        synchronized (ShareEngine.class) {
            if (boards.get(board.id) != board) {
                return;
            }
            File dir = new File(boardCacheDir == null ? serverDir().getPath() : boardCacheDir, "wb" + board.id);
            dir.mkdirs();
            for (int i = 0; i < sources.size() && fetched; i++) {
                File copy = new File(dir, sources.get(i).getName());
                try {
                    Files.copy(sources.get(i).toPath(), copy.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                    board.pages.add(new Page(i + 1, PAGE_WIDTH, PAGE_HEIGHT, copy.getAbsolutePath()));
                } catch (IOException e) {
                    fetched = false;
                }
            }
            if (!fetched || board.pages.isEmpty()) {
                fetched = false;
                board.pages.clear();
            }
        }
        final long id = board.id;
        if (fetched) {
            final WbData.PWBData data;
            synchronized (ShareEngine.class) {
                data = data(board, true);
            }
            report(n -> n.onWbLoaded(id, data));
        } else {
            report(n -> n.onWbLoadFailed(id, 1));
        }
    }

    static synchronized long openPicture(String path, int width, int height) {
        if (server() == null || boardNotify == null || path == null || !new File(path).canRead()
                || width <= 0 || height <= 0) {
            return -1;
        }
        Board board = new Board(nextBoardId++, new File(path).getName(), null);
        board.pages.add(new Page(1, width, height, path));
        boards.put(board.id, board);
        final WbData.PWBData data = data(board, true);
        final long id = board.id;
        report(n -> n.onWbOpened(id, data));
        return id;
    }

    static synchronized void close(final long wbId) {
        if (boards.remove(wbId) != null) {
            report(n -> n.onWbClosed(wbId));
        }
    }

    static synchronized void setCurrentPage(final long wbId, final int page) {
        Board board = boards.get(wbId);
        if (board == null || page < 1 || page > board.pages.size()) {
            return;
        }
        board.currentPage = page;
        report(n -> n.onWbPageChanged(wbId, page));
    }

    private static Page page(long wbId, int pageIndex) {
        Board board = boards.get(wbId);
        if (board == null) {
            return null;
        }
        for (Page page : board.pages) {
            if (page.index == pageIndex) {
                return page;
            }
        }
        return null;
    }

    private static void reportMarks(final long wbId, final Page page) {
        final WBGraphics.WBGraphicsObj[] marks = marks(page);
        final int index = page.index;
        report(n -> n.onWbGraphicsChanged(wbId, index, marks));
    }

    static synchronized void addGraphics(long wbId, int pageIndex, WBGraphics.WBGraphicsObj graphics) {
        Page page = page(wbId, pageIndex);
        if (page == null || !(graphics instanceof WBGraphics.WBPointGraphics)
                || ((WBGraphics.WBPointGraphics) graphics).point == null) {
            return;
        }
        WBGraphics.WBPointGraphics mark = copyMark((WBGraphics.WBPointGraphics) graphics);
        mark.objId = nextMarkId++;
        page.marks.add(mark);
        reportMarks(wbId, page);
    }

    static synchronized void removeGraphics(long wbId, int pageIndex, long objId) {
        Page page = page(wbId, pageIndex);
        if (page != null && page.marks.removeIf(mark -> mark.objId == objId)) {
            reportMarks(wbId, page);
        }
    }

    static synchronized void removeAllGraphics(long wbId, int pageIndex) {
        Page page = page(wbId, pageIndex);
        if (page != null && !page.marks.isEmpty()) {
            page.marks.clear();
            reportMarks(wbId, page);
        }
    }

    // ---- screen sharing (VncViewMP) ----

    static synchronized void startHost(int width, int height, int quality) {
        host = new Host();
        configHost(width, height, quality);
    }

    static synchronized void configHost(int width, int height, int quality) {
        if (host != null) {
            host.width = width;
            host.height = height;
            host.quality = quality;
        }
    }

    static synchronized void stopHost() {
        host = null;
    }

    /** A frame of the hosted screen; one shorter than width x height x 4 is dropped. */
    static synchronized void frame(byte[] rgba) {
        // Frames are only counted and the last one kept, and quality is ignored; nothing reaches
        // the room, whereas the engine sends the hosted screen to the users who view it.
        if (host != null && rgba != null && rgba.length >= (long) host.width * host.height * 4) {
            host.frames++;
            host.lastFrame = rgba;
        }
    }

    /**
     * Viewing a user's shared screen: when that user shares in the room, the first frame is drawn
     * and reported.
     */
    static synchronized void startViewer(long userId, SurfaceView view, VncViewMPNotify notify) {
        viewer = new Viewer(userId, notify);
        viewer.view = view;
        com.drabefen.nativeapi.adaptor.RoomUserInfo user = MeetingRoom.user(userId);
        if (user == null || user.vncState != 2 || notify == null) {
            return;
        }
        final Viewer current = viewer;
        // Only the first-frame report is played: nothing is drawn on the SurfaceView and no later
        // frames arrive, unlike the engine, which keeps showing the shared screen in that view.
        post(() -> {
            synchronized (ShareEngine.class) {
                if (viewer != current) {
                    return;
                }
                current.firstFrameShown = true;
            }
            current.notify.onVncViewMPNotify(current.userId, 1);
        });
    }

    static synchronized void stopViewer() {
        viewer = null;
    }

    static synchronized void setViewerSurface(SurfaceView view) {
        if (viewer != null) {
            viewer.view = view;
        }
    }

    // ---- what a test sees or plays ----

    /** test: the screen this client hosts, null when none. */
    public static synchronized Host host() {
        return host;
    }

    /** test: the remote screen this client views, null when none. */
    public static synchronized Viewer viewer() {
        return viewer;
    }

    /** test: the room's boards. */
    public static synchronized List<Board> boards() {
        return new ArrayList<>(boards.values());
    }

    public static synchronized Board board(long wbId) {
        return boards.get(wbId);
    }

    /** test: another participant's upload: a text document saved in the room's root folder. */
    public static synchronized FileListItem addTextDocument(String name, String text) {
        FileServer server = server();
        if (server == null) {
            return null;
        }
        return Engine.copy(addDocument(server, server.rootGuid, name, "txt",
                paginate(Arrays.asList(text.split("\n"))), Integer.MAX_VALUE).item);
    }

    /** test: the documents of the room's file server. */
    public static synchronized List<Document> documents() {
        FileServer server = server();
        return server == null ? new ArrayList<>() : new ArrayList<>(server.documents.values());
    }

    /** test: whether the file server answers. */
    public static synchronized void setFileServerReachable(boolean reachable) {
        fileServerReachable = reachable;
    }
}
