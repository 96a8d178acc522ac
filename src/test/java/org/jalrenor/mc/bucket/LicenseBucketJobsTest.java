/*
 * Exercises each bucket endpoint of the running program, on both the public /api/v1 and the UI
 * /api/ui/v1 paths, using buckets built by BucketFiles. TestProgram.start runs once before the
 * tests, and all of them share one program and one database. Each test makes its own uniquely
 * named buckets and JPDs to avoid clashing names and identifiers. created is the common check that
 * a create or split answered 201, and it returns the identifier for later calls;
 * LicenseBucketRulesTest reuses it. The public paths address a bucket by name or identifier, the
 * UI paths by identifier.
 */
package org.jalrenor.mc.bucket;

import static org.assertj.core.api.Assertions.assertThat;
import static org.jalrenor.mc.TestProgram.ADMIN_TOKEN;
import static org.jalrenor.mc.TestProgram.call;
import static org.jalrenor.mc.bucket.BucketFiles.body;
import static org.jalrenor.mc.bucket.BucketFiles.bucket;
import static org.jalrenor.mc.bucket.BucketFiles.json;
import static org.jalrenor.mc.bucket.BucketFiles.unique;
import static org.jalrenor.mc.bucket.BucketFiles.upload;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;

import org.jalrenor.mc.TestProgram;
import org.jalrenor.mc.TestProgram.Response;
import org.jalrenor.mc.bucket.BucketFiles.Bucket;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** One test per bucket job, through the started program and the stand-in. */
class LicenseBucketJobsTest {

    @BeforeAll
    static void start() {
        TestProgram.start();
    }

    /**
     * Asserts 201 with the body as the failure message, then reads identifier; after a split this
     * is the child's identifier.
     */
    static String created(Response response) {
        assertThat(response.status()).as(response.body()).isEqualTo(201);
        return json(response).get("identifier").asText();
    }

    @Test
    void createByUpload() {
        Bucket pub = bucket(3);
        // The public path answers with the identifier written inside the file, not the upload
        // name.
        assertThat(created(upload("/api/v1/buckets", pub))).isEqualTo(pub.identifier());
        Bucket ui = bucket(2);
        Response uiCreated = upload("/api/ui/v1/buckets", ui);
        assertThat(created(uiCreated)).isEqualTo(ui.identifier());
        // The UI path also echoes the name sent with the form.
        assertThat(json(uiCreated).get("name").asText()).isEqualTo(ui.name());

        // The same file uploaded again under another name still gets 201 with the original
        // identifier and the first name, so a repeat upload returns the existing bucket.
        Response again = upload("/api/v1/buckets", pub.file(), unique("other"), BucketFiles.KEY);
        assertThat(created(again)).isEqualTo(pub.identifier());
        assertThat(json(again).get("name").asText()).isEqualTo(pub.name());

        // A freshly built file sent with a key it was not encrypted with is refused with 400.
        Response wrongKey = upload("/api/v1/buckets", bucket(1).file(), unique("n"), "wrong-key");
        assertThat(wrongKey.status()).isEqualTo(400);
        assertThat(wrongKey.body()).contains("could not be used");
    }

    @Test
    void createByUrl() {
        Bucket pub = bucket(2);
        // serve puts the encrypted file on the control server and the program fetches it from the
        // returned URL; the JSON fields url, key and name take the place of a multipart form.
        String pubBody = body(Map.of("url", BucketFiles.serve(pub.file()), "key", BucketFiles.KEY, "name", pub.name()));
        assertThat(created(call("POST", "/api/v1/buckets", ADMIN_TOKEN, pubBody))).isEqualTo(pub.identifier());

        Bucket ui = bucket(2);
        String uiBody = body(Map.of("url", BucketFiles.serve(ui.file()), "key", BucketFiles.KEY, "name", ui.name()));
        assertThat(created(call("POST", "/api/ui/v1/buckets", ADMIN_TOKEN, uiBody))).isEqualTo(ui.identifier());

        Bucket wrong = bucket(1);
        String wrongBody = body(Map.of("url", BucketFiles.serve(wrong.file()), "key", "wrong-key", "name", wrong.name()));
        assertThat(call("POST", "/api/v1/buckets", ADMIN_TOKEN, wrongBody).status()).isEqualTo(400);
        // A URL where nothing was served, and a body with only url, are both refused with 400,
        // like the wrong key.
        String missingFile = body(Map.of("url", TestProgram.standInUrl() + "files/none.bin", "key", BucketFiles.KEY, "name", unique("n")));
        assertThat(call("POST", "/api/ui/v1/buckets", ADMIN_TOKEN, missingFile).status()).isEqualTo(400);
        assertThat(call("POST", "/api/ui/v1/buckets", ADMIN_TOKEN, "{\"url\":\"x\"}").status()).isEqualTo(400);
    }

    @Test
    void listBuckets() {
        Bucket bucket = bucket(2);
        created(upload("/api/v1/buckets", bucket));
        Response pub = call("GET", "/api/v1/buckets", ADMIN_TOKEN, null);
        assertThat(pub.status()).isEqualTo(200);
        // findValuesAsText collects identifier fields at any depth, so the check holds however the
        // listing is nested.
        assertThat(json(pub).findValuesAsText("identifier")).contains(bucket.identifier());
        Response ui = call("GET", "/api/ui/v1/buckets", ADMIN_TOKEN, null);
        assertThat(ui.status()).isEqualTo(200);
        assertThat(json(ui).findValuesAsText("name")).contains(bucket.name());
    }

    @Test
    void reportAndStatus() {
        // Three keys, 4 execution nodes and 2 projects; the single acquire under ci-x is what the
        // report counts as used.
        Bucket bucket = bucket(List.of("k1-" + unique("a"), "k2-" + unique("b"), "k3-" + unique("c")), BucketFiles.VALID, 4, 2);
        created(upload("/api/v1/buckets", bucket));
        call("POST", "/api/v1/buckets/" + bucket.name() + "/acquire", ADMIN_TOKEN, body(Map.of("name", "ci-x", "license_count", 1)));

        JsonNode report = json(call("GET", "/api/v1/buckets/" + bucket.name() + "/report", ADMIN_TOKEN, null));
        // Worked counts: size 3, one acquired license used, so 3 - 1 = 2 available, and the
        // bucket's node and project figures come back unchanged.
        assertThat(report.get("size").asInt()).isEqualTo(3);
        assertThat(report.at("/licenses/used").asInt()).isEqualTo(1);
        assertThat(report.at("/licenses/available").asInt()).isEqualTo(2);
        assertThat(report.at("/pipelines/execution_nodes").asInt()).isEqualTo(4);
        assertThat(report.at("/projects/quantity").asInt()).isEqualTo(2);
        // The acquire under ci-x shows up as the first entry of unknown_uses.
        assertThat(report.at("/unknown_uses/0/name").asText()).isEqualTo("ci-x");

        Response status = call("GET", "/api/ui/v1/buckets/" + bucket.identifier() + "/status", ADMIN_TOKEN, null);
        assertThat(status.status()).isEqualTo(200);
        assertThat(json(status).get("used").asInt()).isEqualTo(1);
        // An identifier that matches no bucket gives 404 on the status path.
        assertThat(call("GET", "/api/ui/v1/buckets/none-such/status", ADMIN_TOKEN, null).status()).isEqualTo(404);
    }

    @Test
    void splitDownloadAndUploadAgain() throws Exception {
        Bucket parent = bucket(4);
        created(upload("/api/ui/v1/buckets", parent));
        String childName = unique("child");
        // Splitting 3 of 4 licenses makes a child whose identifier is the parent's plus "-1", and
        // the answer carries the child's own bucket_key.
        Response split = call("POST", "/api/ui/v1/buckets/" + parent.identifier() + "/split", ADMIN_TOKEN,
                body(Map.of("name", childName, "license_count", 3)));
        String child = created(split);
        String childKey = json(split).get("bucket_key").asText();
        assertThat(child).isEqualTo(parent.identifier() + "-1");

        byte[] file = BucketFiles.download("/api/ui/v1/buckets/" + child + "/download");
        // The child file is decrypted with bucket_key, not KEY, and must hold exactly three of the
        // parent's keys under the child's identifier.
        JsonNode content = BucketFiles.decrypt(childKey, file);
        assertThat(content.get("identifier").asText()).isEqualTo(child);
        assertThat(content.get("licenses")).hasSize(3);
        assertThat(parent.licenseKeys()).containsAll(content.findValuesAsText("key"));
        // Downloading the parent is refused with 400, while the split child downloads.
        assertThat(call("GET", "/api/ui/v1/buckets/" + parent.identifier() + "/download", ADMIN_TOKEN, null).status()).isEqualTo(400);

        // the licenses may live in one bucket only, so the parent goes before the child file is uploaded
        assertThat(call("DELETE", "/api/ui/v1/buckets/" + parent.identifier(), ADMIN_TOKEN, null).status()).isEqualTo(204);
        // Sent with childKey, the downloaded file recreates the child under the same identifier,
        // and a further split of that child is refused with 400.
        Response uploaded = upload("/api/ui/v1/buckets", file, unique("again"), childKey);
        assertThat(created(uploaded)).isEqualTo(child);
        assertThat(call("POST", "/api/ui/v1/buckets/" + child + "/split", ADMIN_TOKEN,
                body(Map.of("name", unique("grandchild"), "license_count", 1))).status()).isEqualTo(400);
    }

    @Test
    void acquireAndRelease() {
        Bucket bucket = bucket(3);
        created(upload("/api/v1/buckets", bucket));
        String path = "/api/v1/buckets/" + bucket.identifier();
        // Without remove_new_line the key comes back unchanged, CRLF included, and is one of the
        // bucket's keys.
        JsonNode keys = json(call("POST", path + "/acquire", ADMIN_TOKEN, body(Map.of("name", "ci-a", "license_count", 1))));
        assertThat(keys.get("license_keys").get(0).asText()).contains("\r\n").isIn(bucket.licenseKeys());
        // With no license_count one license is handed out, as the size check shows, and
        // remove_new_line strips both CR and LF.
        JsonNode stripped = json(call("POST", path + "/acquire?remove_new_line=true", ADMIN_TOKEN, body(Map.of("name", "ci-b"))));
        assertThat(stripped.get("license_keys")).hasSize(1);
        assertThat(stripped.get("license_keys").get(0).asText()).doesNotContain("\n").doesNotContain("\r");

        // Worked count: 3 licenses minus 1 for ci-a and 1 for ci-b leaves 1, so asking for 2 gives
        // 409 and that number appears in the message.
        Response tooMany = call("POST", path + "/acquire", ADMIN_TOKEN, body(Map.of("name", "ci-c", "license_count", 2)));
        assertThat(tooMany.status()).isEqualTo(409);
        assertThat(tooMany.body()).contains("There are only 1 licences available");

        // Releasing ci-a frees its license, so 2 are available; a second release of ci-a is 409
        // because it holds nothing now, and ci-c can then take 2.
        assertThat(call("POST", path + "/release", ADMIN_TOKEN, body(Map.of("name", "ci-a"))).status()).isEqualTo(204);
        assertThat(call("POST", path + "/release", ADMIN_TOKEN, body(Map.of("name", "ci-a"))).status()).isEqualTo(409);
        assertThat(call("POST", path + "/acquire", ADMIN_TOKEN, body(Map.of("name", "ci-c", "license_count", 2))).status()).isEqualTo(200);
    }

    @Test
    void deployAndAttach() {
        Bucket bucket = bucket(5);
        created(upload("/api/v1/buckets", bucket));
        // Each registerLive spends a license of its own probe bucket, not of this one.
        Jpds.Registered one = Jpds.registerLive(unique("jpd"));
        Jpds.Registered two = Jpds.registerLive(unique("jpd"));

        // Deploy addresses the bucket by name; installedKeys is filtered to this bucket's keys
        // because the JPD also holds its probe key.
        Response deployed = call("POST", "/api/v1/buckets/" + bucket.name() + "/deploy", ADMIN_TOKEN,
                body(Map.of("jpd_id", one.id(), "license_count", 2)));
        assertThat(deployed.status()).as(deployed.body()).isEqualTo(200);
        assertThat(json(deployed).get("success").asBoolean()).isTrue();
        assertThat(Jpds.installedKeys(one.name())).filteredOn(bucket.licenseKeys()::contains).hasSize(2);

        // Attach takes a list of targets and reports a status for each: the known JPD gets OK and
        // the unknown id gets ERROR, while the call as a whole answers 200.
        Response attached = call("POST", "/api/ui/v1/buckets/" + bucket.identifier() + "/attach", ADMIN_TOKEN,
                body(List.of(Map.of("jpd_id", two.id(), "license_count", 1), Map.of("jpd_id", "JPD-99999", "license_count", 1))));
        assertThat(attached.status()).as(attached.body()).isEqualTo(200);
        assertThat(json(attached).findValuesAsText("status")).containsExactlyInAnyOrder("OK", "ERROR");
        assertThat(Jpds.installedKeys(two.name())).filteredOn(bucket.licenseKeys()::contains).hasSize(1);

        JsonNode report = json(call("GET", "/api/v1/buckets/" + bucket.name() + "/report", ADMIN_TOKEN, null));
        // Used is 2 + 1 = 3 of 5; the failed target adds nothing.
        assertThat(report.at("/licenses/used").asInt()).isEqualTo(3);
        assertThat(report.get("jpds").findValuesAsText("name")).contains(one.name(), two.name());
        assertThat(report.get("jpds").findValues("license_count").stream().map(JsonNode::asInt)).contains(2, 1);

        // An unknown JPD id fails the single deploy with 400 and names the id in the message.
        Response unknown = call("POST", "/api/v1/buckets/" + bucket.name() + "/deploy", ADMIN_TOKEN,
                body(Map.of("jpd_id", "JPD-99999", "license_count", 1)));
        assertThat(unknown.status()).isEqualTo(400);
        assertThat(unknown.body()).contains("JPD with id JPD-99999 was not found.");
        Jpds.stop(one.name());
        // After stop, deployUntil keeps polling until the program also treats the JPD as down and
        // answers 400; start then brings it back up.
        Response offline = Jpds.deployUntil(bucket.name(), one.id(), 400);
        assertThat(offline.body()).contains("is unavailable");
        Jpds.start(one.name());
    }

    @Test
    void deleteBuckets() {
        Bucket pub = bucket(1);
        created(upload("/api/v1/buckets", pub));
        // Delete by name answers 204, and the deleted bucket's report then answers 404.
        assertThat(call("DELETE", "/api/v1/buckets/" + pub.name(), ADMIN_TOKEN, null).status()).isEqualTo(204);
        assertThat(call("GET", "/api/v1/buckets/" + pub.name() + "/report", ADMIN_TOKEN, null).status()).isEqualTo(404);

        Bucket parent = bucket(3);
        created(upload("/api/ui/v1/buckets", parent));
        // Splitting 2 of 3 leaves the parent 1 available; deleting the child returns both
        // licenses, bringing available back to 3.
        String child = created(call("POST", "/api/ui/v1/buckets/" + parent.identifier() + "/split", ADMIN_TOKEN,
                body(Map.of("name", unique("child"), "license_count", 2))));
        String status = "/api/ui/v1/buckets/" + parent.identifier() + "/status";
        assertThat(json(call("GET", status, ADMIN_TOKEN, null)).get("available").asInt()).isEqualTo(1);
        assertThat(call("DELETE", "/api/ui/v1/buckets/" + child, ADMIN_TOKEN, null).status()).isEqualTo(204);
        assertThat(json(call("GET", status, ADMIN_TOKEN, null)).get("available").asInt()).isEqualTo(3);
        assertThat(call("DELETE", "/api/ui/v1/buckets/" + parent.identifier(), ADMIN_TOKEN, null).status()).isEqualTo(204);
    }

    @Test
    void pipelinesInfo() throws Exception {
        // HttpClient is used directly so the session id header can be set and the response headers
        // read.
        HttpRequest request = HttpRequest.newBuilder(URI.create(TestProgram.baseUrl() + "/api/internal/v1/pipelines/info"))
                .header("Authorization", "Bearer " + ADMIN_TOKEN)
                .header("X-JFrog-Pipelines-Session-Id", "session-42")
                .GET().build();
        HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
        assertThat(response.statusCode()).isEqualTo(200);
        // The answer must echo the session id header and give execution_nodes as an integer.
        assertThat(response.headers().firstValue("X-JFrog-Pipelines-Session-Id")).contains("session-42");
        assertThat(BucketFiles.JSON.readTree(response.body()).get("execution_nodes").isInt()).isTrue();
    }
}
