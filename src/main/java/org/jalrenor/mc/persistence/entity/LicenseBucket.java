/*
 * Entity holding one license bucket: its license details, a validated name, optional JFMC and
 * split-bucket data, and the pipeline and project allowances. It is filled either from a
 * BucketMetadata plus a name, or through the Lombok builder or no-arg constructor, with Lombok
 * @Data supplying accessors. The pipelines and projects holders must be non-null under validation,
 * so the metadata constructor always creates them and the two count setters swap in new holders.
 */
package org.jalrenor.mc.persistence.entity;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Size;

import java.util.Optional;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.jalrenor.mc.api.validation.constraints.McId;
import org.jalrenor.mc.service.model.BucketMetadata;
import org.jalrenor.mc.util.FieldLengthConstants;

@Data
@lombok.Builder(toBuilder = true, builderClassName = "Builder")
@NoArgsConstructor
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class LicenseBucket implements Entity {
    @McId
    private String id;
    @Size(max = 2000)
    private String subject;
    @Size(max = 2000)
    private String productName;
    private int productId;
    @Size(max = 200)
    private String licenseType;
    @Size(max = 200)
    private String issuedDate;
    @Size(max = 200)
    private String validDate;
    private long quantity;
    @Size(max = 100)
    private String identifier;
    @Size(max = 2000)
    private String signature;
    private long maxOfUsage;
    @Pattern(regexp = "^[\\w\\-\\.]+$", message = "must contain only word characters and no whitespace")
    @Size(max = FieldLengthConstants.NAME)
    private String name;
    private int identifierIndex;
    @Valid
    private JfmcInfo jfmcInfo;
    @Valid
    private SplitBucket splitBucket;
    @Valid
    @NotNull
    private PipelineInfo pipelines;
    @Valid
    @NotNull
    private ProjectsInfo projects;

    /**
     * Leaves id, maxOfUsage, identifierIndex and splitBucket at their defaults (null or 0).
     */
    public LicenseBucket(BucketMetadata bucketMetadata, String bucketName) {
        this.subject = bucketMetadata.getSubject();
        this.productName = bucketMetadata.getProductName();
        this.productId = bucketMetadata.getProductId();
        this.licenseType = bucketMetadata.getLicenseType();
        this.issuedDate = bucketMetadata.getIssued();
        this.validDate = bucketMetadata.getValidUntil();
        this.quantity = bucketMetadata.getQuantity();
        this.identifier = bucketMetadata.getIdentifier();
        this.signature = bucketMetadata.getSignature();
        this.name = bucketName;
        // Without JFMC data jfmcInfo stays null, so isCreatedByJfmc then rests only on the
        // split-bucket check.
        if (bucketMetadata.getBucketJfmcInfo() != null) {
            this.jfmcInfo = new JfmcInfo(bucketMetadata.getBucketJfmcInfo());
        }
        // A missing pipelines or projects section yields a count of 0 instead of a null holder.
        this.pipelines = new PipelineInfo(Optional.ofNullable(bucketMetadata.getPipelines()).map(BucketMetadata.PipelineInfo::getExecutionNodes).orElse(0));
        this.projects = new ProjectsInfo(Optional.ofNullable(bucketMetadata.getProjects()).map(BucketMetadata.ProjectsInfo::getQuantity).orElse(0));
    }

    public boolean isChildBucket() {
        // A split bucket whose parent id is null does not count as a child.
        return splitBucket != null && splitBucket.getParentId() != null;
    }

    public boolean isCreatedByJfmc() {
        return (jfmcInfo != null) || isChildBucket();
    }

    public void setPipelineExecutionNodes(int executionNodeCount) {
        this.pipelines = new PipelineInfo(executionNodeCount);
    }

    public void setProjectsQuantity(int quantity) {
        this.projects = new ProjectsInfo(quantity);
    }
}
