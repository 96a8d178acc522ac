/*
 * Builds the metadata of a split license bucket and streams it out as AES-encrypted JSON using
 * that bucket's own key. toEncryptedOutputStream builds the metadata at once, so validation and
 * database reads happen when it is called. Encryption and writing are deferred until the returned
 * StreamingOutput is written.
 */
package org.jalrenor.mc.bucket.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.ws.rs.core.StreamingOutput;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.text.MessageFormat;
import java.util.Collection;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.common.security.AesUtils;
import org.jalrenor.mc.persistence.entity.JfmcInfo;
import org.jalrenor.mc.persistence.entity.LicenseBucket;
import org.jalrenor.mc.persistence.entity.ManagedLicense;
import org.jalrenor.mc.service.McSystemService;
import org.jalrenor.mc.service.exception.LicenseBucketDownloadException;
import org.jalrenor.mc.service.model.BucketMetadata;
import org.jalrenor.mc.service.utils.CloseableUtils;
import org.springframework.stereotype.Component;

@RequiredArgsConstructor
@Component
@Slf4j
public class DownloadSplitBucketService {

    private final ObjectMapper objectMapper;
    private final ManagedLicenseService managedLicenseService;
    private final McSystemService mcSystemService;

    public StreamingOutput toEncryptedOutputStream(LicenseBucket licenseBucket) {
        BucketMetadata bucketMetadata = toBucketMetadata(licenseBucket);
        // The bucket key is read only when the stream is written, not when this method returns.
        return outputStream -> toStreamingOutput(bucketMetadata, licenseBucket.getSplitBucket().getBucketKey(), outputStream);
    }

    /**
     * The output stream is closed in every case, including on failure. Serialization or encryption
     * errors become LicenseBucketDownloadException carrying the bucket identifier.
     */
    void toStreamingOutput(BucketMetadata bucketMetadata, String bucketKey, OutputStream output) {
        try {
            AesUtils aesUtils = new AesUtils(bucketKey);
            ByteArrayInputStream input = new ByteArrayInputStream(objectMapper.writeValueAsBytes(bucketMetadata));
            aesUtils.writeToStreamEncrypted(input, output);
        } catch (IOException | GeneralSecurityException e) {
            throw new LicenseBucketDownloadException(bucketMetadata.getIdentifier(), e);
        } finally {
            CloseableUtils.closeQuietly(output);
        }
    }

    BucketMetadata toBucketMetadata(LicenseBucket splitBucket) {
        // Only child buckets are accepted; any other bucket gets IllegalArgumentException.
        if (!splitBucket.isChildBucket()) {
            throw new IllegalArgumentException(MessageFormat.format("License Bucket {0} is not a split bucket.", splitBucket.getIdentifier()));
        }
        // Mutates the passed entity by attaching this service's id and URL before it is
        // serialized.
        splitBucket.setJfmcInfo(JfmcInfo.builder().serviceId(mcSystemService.getMcServiceId().getFormattedName())
                .url(mcSystemService.getUrl()).build());
        // Used licenses are found through the split bucket's name, which is treated as an instance
        // name.
        Collection<ManagedLicense> usedLicenses = managedLicenseService.getUsedLicensesForInstanceName(splitBucket.getName());
        return new BucketMetadata(splitBucket, usedLicenses);
    }
}
