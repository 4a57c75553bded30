/*
 * Stand-in for the Solr server (not part of this project): the real Solr on 127.0.0.1:8983 with
 * core "scenario", indexed on start with one document per OutputAnswer of the sample states.
 * Arguments: the Solr home template, the StateNew JSON file.
 */
package com.telvevel.stubs.solr;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.apache.solr.embedded.JettyConfig;
import org.apache.solr.embedded.JettySolrRunner;
import org.noggit.JSONUtil;
import org.noggit.ObjectBuilder;

public class SolrStub {
    public static void main(String[] args) throws Exception {
        // Each start copies the template into a new temporary directory as the Solr home, so the
        // core holds only the documents posted below and nothing carries over from an earlier run,
        // unlike a standing Solr server, which keeps its index on disk between restarts.
        Path home = Files.createTempDirectory("solr-home");
        System.setProperty("solr.log.dir", home.toString());
        Path template = Paths.get(args[0]);
        try (Stream<Path> files = Files.walk(template)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path target = home.resolve(template.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(file, target);
                }
            }
        }
        JettySolrRunner solr = new JettySolrRunner(home.toString(), JettyConfig.builder().setPort(8983).build());
        solr.start();

        StringBuilder docs = new StringBuilder("[");
        for (Object o : (java.util.List<?>) ObjectBuilder.fromJSON(Files.readString(Paths.get(args[1])))) {
            java.util.Map<?, ?> state = (java.util.Map<?, ?>) o;
            java.util.List<?> answers = (java.util.List<?>) state.get("OutputAnswer");
            for (int i = 0; answers != null && i < answers.size(); i++) {
                docs.append(docs.length() > 1 ? "," : "").append(JSONUtil.toJSON(java.util.Map.of(
                        "id", state.get("ScenarioId") + "-" + state.get("StateId") + "-" + i,
                        "scenarioA", answers.get(i), "scenarioId", state.get("ScenarioId"), "stateId", state.get("StateId"))));
            }
        }
        HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create("http://127.0.0.1:8983/solr/scenario/update?commit=true"))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(docs.append("]").toString(), StandardCharsets.UTF_8)).build(),
                HttpResponse.BodyHandlers.ofString());
        System.out.println("Solr stand-in on 127.0.0.1:8983, core scenario indexed: " + response.statusCode());
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                solr.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }));
        Thread.currentThread().join();
    }
}
