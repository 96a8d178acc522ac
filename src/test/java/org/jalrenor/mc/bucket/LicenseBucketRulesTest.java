/*
 * Checks the rules the bucket endpoints enforce, as status codes and messages: licenses and names
 * unique across buckets, limits on split and acquire counts, releases blocked for live JPDs, and
 * expired buckets counting no pipeline nodes or projects. Like LicenseBucketJobsTest it starts the
 * program once, builds buckets with BucketFiles, and reuses that class's created check.
 * pipelineNodes reads a total over the whole program, so the expired-bucket test compares against
 * the value it read before its own uploads.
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
import static org.jalrenor.mc.bucket.LicenseBucketJobsTest.created;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;

import org.jalrenor.mc.TestProgram;
import org.jalrenor.mc.TestProgram.Response;
import org.jalrenor.mc.bucket.BucketFiles.Bucket;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The rules the bucket jobs rest on. */
class LicenseBucketRulesTest {

    @BeforeAll
    static void start() {
        TestProgram.start();
    }

    @Test
    void duplicateLicensesAndNamesAreRefused() {
        Bucket first = bucket(2);
        created(upload("/api/v1/buckets", first));

        // A new identifier that shares one key with an existing bucket is refused with 409.
        Bucket sharing = bucket(List.of(first.licenseKeys().get(0), "other-" + unique("k")), BucketFiles.VALID, 0, 0);
        Response duplicate = upload("/api/v1/buckets", sharing);
        assertThat(duplicate.status()).isEqualTo(409);
        assertThat(duplicate.body()).contains("contains licenses belonging to another bucket");

        // Reusing first's identifier with different keys is also 409, unlike the repeat upload of
        // the same file in createByUpload.
        Bucket changed = bucket(first.identifier(), BucketFiles.licenseKeys(2), BucketFiles.VALID, 0, 0);
        assertThat(upload("/api/v1/buckets", changed).status()).isEqualTo(409);

        Bucket next = bucket(1);
        // next's file is acceptable on its own: an existing bucket's name is 409, a name with a
        // space is 400, and a name shaped like a JPD id is 400 on the UI path; only the upload
        // under next's own name succeeds.
        assertThat(upload("/api/v1/buckets", next.file(), first.name(), BucketFiles.KEY).status()).isEqualTo(409);
        assertThat(upload("/api/v1/buckets", next.file(), "with space", BucketFiles.KEY).status()).isEqualTo(400);
        Response jpdName = upload("/api/ui/v1/buckets", next.file(), "JPD-12", BucketFiles.KEY);
        assertThat(jpdName.status()).isEqualTo(400);
        assertThat(jpdName.body()).contains("Failed to create the license bucket.");
        assertThat(created(upload("/api/ui/v1/buckets", next))).isEqualTo(next.identifier());
    }

    @Test
    void splitCounts() {
        Bucket parent = bucket(5);
        created(upload("/api/ui/v1/buckets", parent));
        String splitPath = "/api/ui/v1/buckets/" + parent.identifier() + "/split";
        String childName = unique("child");
        // Splits 2 of the parent's 5 licenses into a child named childName.
        String child = created(call("POST", splitPath, ADMIN_TOKEN, body(Map.of("name", childName, "license_count", 2))));

        // The parent counts the 2 split licenses as used, leaving 3, and lists the child by name
        // and quantity; the child has size 2, all reported as used.
        JsonNode parentStatus = json(call("GET", "/api/ui/v1/buckets/" + parent.identifier() + "/status", ADMIN_TOKEN, null));
        assertThat(parentStatus.get("used").asInt()).isEqualTo(2);
        assertThat(parentStatus.get("available").asInt()).isEqualTo(3);
        assertThat(parentStatus.at("/split_buckets/0/name").asText()).isEqualTo(childName);
        assertThat(parentStatus.at("/split_buckets/0/quantity").asInt()).isEqualTo(2);
        JsonNode childStatus = json(call("GET", "/api/ui/v1/buckets/" + child + "/status", ADMIN_TOKEN, null));
        assertThat(childStatus.get("size").asInt()).isEqualTo(2);
        assertThat(childStatus.get("used").asInt()).isEqualTo(2);

        // 4 exceeds the 3 left, giving 409; reusing childName is 409; a count of 0 is 400; and an
        // acquire on the parent under childName is refused with 409 as well.
        assertThat(call("POST", splitPath, ADMIN_TOKEN, body(Map.of("name", unique("c"), "license_count", 4))).status()).isEqualTo(409);
        assertThat(call("POST", splitPath, ADMIN_TOKEN, body(Map.of("name", childName, "license_count", 1))).status()).isEqualTo(409);
        assertThat(call("POST", splitPath, ADMIN_TOKEN, body(Map.of("name", unique("c"), "license_count", 0))).status()).isEqualTo(400);
        assertThat(call("POST", "/api/v1/buckets/" + parent.identifier() + "/acquire", ADMIN_TOKEN,
                body(Map.of("name", childName))).status()).isEqualTo(409);
    }

    @Test
    void negativeCountSelectsNone() {
        Bucket bucket = bucket(1);
        created(upload("/api/v1/buckets", bucket));
        // A license_count of -1 is accepted with 200 and returns an empty key list instead of
        // being refused.
        Response acquired = call("POST", "/api/v1/buckets/" + bucket.identifier() + "/acquire", ADMIN_TOKEN,
                body(Map.of("name", "ci-negative", "license_count", -1)));
        assertThat(acquired.status()).as(acquired.body()).isEqualTo(200);
        assertThat(json(acquired).get("license_keys")).isEmpty();
    }

    @Test
    void releaseIsRefusedForLiveJpd() {
        Bucket bucket = bucket(2);
        created(upload("/api/v1/buckets", bucket));
        Jpds.Registered jpd = Jpds.registerLive(unique("jpd"));
        // Beyond the probe, this deploy places one of this bucket's keys on the JPD.
        Jpds.deployUntil(bucket.name(), jpd.id(), 200);
        // Release names the JPD by its id and is refused with 409 while the JPD is live.
        Response release = call("POST", "/api/v1/buckets/" + bucket.name() + "/release", ADMIN_TOKEN, body(Map.of("name", jpd.id())));
        assertThat(release.status()).isEqualTo(409);
        assertThat(release.body()).contains("must be offline");

        // a bucket uploaded again finds its license in use on the JPD that reports it
        String deployed = Jpds.installedKeys(jpd.name()).stream().filter(bucket.licenseKeys()::contains).findFirst().orElseThrow();
        // The wait makes sure the hash has been stored before the bucket is deleted and uploaded
        // again; the report then ties the one used license to this JPD.
        Jpds.waitUntilReported(BucketFiles.sha256Hex(deployed));
        assertThat(call("DELETE", "/api/v1/buckets/" + bucket.name(), ADMIN_TOKEN, null).status()).isEqualTo(204);
        created(upload("/api/v1/buckets", bucket));
        JsonNode report = json(call("GET", "/api/v1/buckets/" + bucket.name() + "/report", ADMIN_TOKEN, null));
        assertThat(report.at("/jpds/0/name").asText()).isEqualTo(jpd.name());
        assertThat(report.at("/jpds/0/license_count").asInt()).isEqualTo(1);
        assertThat(report.at("/licenses/used").asInt()).isEqualTo(1);
    }

    @Test
    void expiredBucketsCountNoPipelinesNorProjects() {
        // The total includes every bucket in the program, so it is read first. Worked numbers: the
        // valid bucket adds 7, the expired one's 5 adds nothing, so the total is before + 7, and
        // deleting the valid bucket brings it back to before.
        int before = pipelineNodes();
        Bucket valid = bucket(BucketFiles.licenseKeys(1), BucketFiles.VALID, 7, 2);
        Bucket expired = bucket(BucketFiles.licenseKeys(1), BucketFiles.EXPIRED, 5, 3);
        created(upload("/api/v1/buckets", valid));
        created(upload("/api/v1/buckets", expired));
        assertThat(pipelineNodes()).isEqualTo(before + 7);

        // The expired bucket's report shows zero nodes and zero projects, even though its file
        // says 5 and 3.
        JsonNode report = json(call("GET", "/api/v1/buckets/" + expired.name() + "/report", ADMIN_TOKEN, null));
        assertThat(report.at("/pipelines/execution_nodes").asInt()).isZero();
        assertThat(report.at("/projects/quantity").asInt()).isZero();
        assertThat(call("DELETE", "/api/v1/buckets/" + valid.name(), ADMIN_TOKEN, null).status()).isEqualTo(204);
        assertThat(pipelineNodes()).isEqualTo(before);
    }

    private static int pipelineNodes() {
        // The same endpoint as pipelinesInfo, called through TestProgram.call without the session
        // header.
        Response info = call("GET", "/api/internal/v1/pipelines/info", ADMIN_TOKEN, null);
        assertThat(info.status()).isEqualTo(200);
        return json(info).get("execution_nodes").asInt();
    }
}
