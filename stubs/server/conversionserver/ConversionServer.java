package conversionserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSObjectKey;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdfwriter.compress.CompressParameters;
import org.apache.pdfbox.pdmodel.PDDocument;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's conversion server, which can't be had here: a small working server on
 * this machine that speaks the SOAP that SoapHelper sends. An upload (UploadFile) queues the PDF
 * and answers a task id; one worker takes the tasks in order, fast ones first, and compresses each
 * with PDFBox (streams without a filter are Flate-compressed, and the file is saved with
 * compressed object streams); a PDF that PDFBox can't read fails. GetStatusTask answers REQUESTED,
 * PROCESSING, SUCCEED with a download URL that GET serves, or FAILED. RegisterToken keeps the push
 * tokens it is given. Start: ConversionServer [port], on 127.0.0.1 (8087 by default).
 */
public class ConversionServer {
    private static final Pattern ELEMENT = Pattern.compile("<(?:\\w+:)?(\\w+)>([^<]*)</");

    private static class Task implements Comparable<Task> {
        final String id;
        final boolean fast;
        final long order;
        final byte[] input;
        volatile String status = "REQUESTED";
        volatile byte[] result;

        Task(String id, boolean fast, long order, byte[] input) {
            this.id = id;
            this.fast = fast;
            this.order = order;
            this.input = input;
        }

        @Override
        public int compareTo(Task other) {
            if (fast != other.fast) {
                return fast ? -1 : 1;
            }
            return Long.compare(order, other.order);
        }
    }

    private final HttpServer server;
    private final Map<String, Task> tasks = new ConcurrentHashMap<>();
    private final PriorityBlockingQueue<Task> queue = new PriorityBlockingQueue<>();
    private final AtomicLong counter = new AtomicLong();
    private final List<String> tokens = new ArrayList<>();
    private final Thread worker;

    public ConversionServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/soap", this::soap);
        server.createContext("/download/", this::download);
        worker = new Thread(this::work, "conversion-worker");
        worker.setDaemon(true);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8087;
        new ConversionServer(port).start();
        System.out.println("Conversion server on http://127.0.0.1:" + port + "/soap");
    }

    public void start() {
        server.start();
        worker.start();
    }

    public void stop() {
        server.stop(0);
        worker.interrupt();
    }

    /** The push tokens that apps registered, oldest first. */
    public synchronized List<String> getTokens() {
        return new ArrayList<>(tokens);
    }

    /** Compresses a PDF as the worker does; throws IOException for input PDFBox can't read. */
    public static byte[] compress(byte[] pdf) throws IOException {
        try (PDDocument document = Loader.loadPDF(pdf)) {
            for (COSObjectKey key : document.getDocument().getXrefTable().keySet()) {
                COSObject object = document.getDocument().getObjectFromPool(key);
                COSBase base = object.getObject();
                if (base instanceof COSStream && ((COSStream) base).getFilters() == null) {
                    COSStream stream = (COSStream) base;
                    byte[] data;
                    try (InputStream in = stream.createInputStream()) {
                        data = in.readAllBytes();
                    }
                    try (OutputStream out = stream.createOutputStream(COSName.FLATE_DECODE)) {
                        out.write(data);
                    }
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            document.save(out, CompressParameters.DEFAULT_COMPRESSION);
            return out.toByteArray();
        }
    }

    private void work() {
        while (!Thread.currentThread().isInterrupted()) {
            Task task;
            try {
                task = queue.take();
            } catch (InterruptedException e) {
                return;
            }
            task.status = "PROCESSING";
            try {
                task.result = compress(task.input);
                task.status = "SUCCEED";
            } catch (IOException | RuntimeException e) {
                task.status = "FAILED";
            }
        }
    }

    private void soap(HttpExchange exchange) throws IOException {
        String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> values = new HashMap<>();
        Matcher matcher = ELEMENT.matcher(request);
        while (matcher.find()) {
            values.put(matcher.group(1), matcher.group(2));
        }

        if (request.contains("UploadFile>")) {
            byte[] content;
            try {
                content = Base64.getDecoder().decode(values.getOrDefault("fileContent", ""));
            } catch (IllegalArgumentException e) {
                fault(exchange, "fileContent is not base64");
                return;
            }
            String id = "task-" + counter.incrementAndGet();
            Task task = new Task(id, Boolean.parseBoolean(values.get("fast")), counter.get(), content);
            tasks.put(id, task);
            queue.add(task);
            answer(exchange, "UploadFileResponse", "<TaskId>" + id + "</TaskId>");
        } else if (request.contains("GetStatusTask>")) {
            Task task = tasks.get(values.getOrDefault("taskId", ""));
            if (task == null) {
                fault(exchange, "unknown task");
                return;
            }
            String body = "<Status>" + task.status + "</Status>";
            if ("SUCCEED".equals(task.status)) {
                body += "<DownloadUrl>http://" + exchange.getRequestHeaders().getFirst("Host")
                        + "/download/" + task.id + "</DownloadUrl>";
            }
            answer(exchange, "GetStatusTaskResponse", body);
        } else if (request.contains("RegisterToken>") && values.containsKey("token")) {
            synchronized (this) {
                tokens.add(values.get("token"));
            }
            answer(exchange, "RegisterTokenResponse", "<Result>OK</Result>");
        } else {
            fault(exchange, "unknown request");
        }
    }

    private void download(HttpExchange exchange) throws IOException {
        Task task = tasks.get(exchange.getRequestURI().getPath().substring("/download/".length()));
        byte[] result = task == null ? null : task.result;
        if (result == null) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 200, "application/pdf", result);
        }
    }

    private void answer(HttpExchange exchange, String element, String body) throws IOException {
        send(exchange, 200, "text/xml; charset=utf-8", envelope("<" + element + " xmlns=\"http://tempuri.org/\">"
                + body + "</" + element + ">"));
    }

    private void fault(HttpExchange exchange, String reason) throws IOException {
        send(exchange, 500, "text/xml; charset=utf-8", envelope("<s:Fault><faultcode>s:Client</faultcode><faultstring>"
                + reason + "</faultstring></s:Fault>"));
    }

    private static byte[] envelope(String body) {
        return ("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>" + body
                + "</s:Body></s:Envelope>").getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
