// Stand-in for the A/B experiment server, which can't be had here: a small nanohttpd server on
// 127.0.0.1 that reads the experiments from a JSON file (an array, or an object holding
// "experiments") at every request and answers the client's POST with code, msg and experiments;
// when the request names a param_name, only the experiments holding a variable of that name.
package experimentserver;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;

import fi.iki.elonen.NanoHTTPD;

public class ExperimentServer extends NanoHTTPD {
    private final File experimentsFile;

    public ExperimentServer(int port, File experimentsFile) {
        super("127.0.0.1", port);
        this.experimentsFile = experimentsFile;
    }

    @Override
    public Response serve(IHTTPSession session) {
        if (session.getMethod() != Method.POST) {
            return newFixedLengthResponse(Response.Status.METHOD_NOT_ALLOWED, "text/plain", "POST only");
        }
        JSONObject request;
        try {
            Map<String, String> files = new HashMap<>();
            session.parseBody(files);
            request = new JSONObject(files.get("postData"));
        } catch (Exception e) {
            return answer(1, "request body is not JSON", null);
        }
        if (request.optString("umid").isEmpty()) {
            return answer(2, "umid is missing", null);
        }
        JSONArray experiments;
        try {
            String text = new String(Files.readAllBytes(experimentsFile.toPath()), StandardCharsets.UTF_8).trim();
            experiments = text.startsWith("[") ? new JSONArray(text) : new JSONObject(text).getJSONArray("experiments");
        } catch (Exception e) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", "cannot read " + experimentsFile);
        }
        String paramName = request.optString("param_name");
        JSONArray answered = new JSONArray();
        for (int i = 0; i < experiments.length(); i++) {
            JSONObject experiment = experiments.optJSONObject(i);
            if (experiment != null && (paramName.isEmpty() || holds(experiment, paramName))) {
                answered.put(experiment);
            }
        }
        return answer(0, "ok", answered);
    }

    private static boolean holds(JSONObject experiment, String name) {
        JSONArray variables = experiment.optJSONArray("variables");
        for (int i = 0; variables != null && i < variables.length(); i++) {
            JSONObject variable = variables.optJSONObject(i);
            if (variable != null && name.equals(variable.optString("name"))) {
                return true;
            }
        }
        return false;
    }

    private Response answer(int code, String msg, JSONArray experiments) {
        JSONObject body = new JSONObject();
        try {
            body.put("code", code).put("msg", msg);
            if (experiments != null) {
                body.put("experiments", experiments);
            }
        } catch (Exception ignored) {
            // put with a string key never fails here
        }
        return newFixedLengthResponse(Response.Status.OK, "application/json", body.toString());
    }

    /** Starts the server: args are the experiments file and the port; runs until stopped. */
    public static void main(String[] args) throws Exception {
        ExperimentServer server = new ExperimentServer(Integer.parseInt(args[1]), new File(args[0]));
        server.start(SOCKET_READ_TIMEOUT, true);
        System.out.println("Experiment server on http://127.0.0.1:" + server.getListeningPort() + "/ serving " + args[0]);
        new CountDownLatch(1).await();
    }
}
