/*
 * Immutable pair of service id and URL, marked non-blank and length-bounded, built by builder, by
 * all-args constructor or from a BucketJfmcInfo.
 */
package org.jalrenor.mc.persistence.entity;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Value;

import org.jalrenor.mc.service.model.BucketJfmcInfo;
import org.jalrenor.mc.util.FieldLengthConstants;

@Value
@Builder
@AllArgsConstructor
public class JfmcInfo {

  @NotBlank
  @Size(max = FieldLengthConstants.SERVICE_ID)
  String serviceId;
  @NotBlank
  @Size(max = FieldLengthConstants.URL)
  String url;

  /**
   * Values are copied without checks; the constraints take effect only when a validator runs on
   * this object.
   */
  JfmcInfo(BucketJfmcInfo bucketJfmcInfo) {
    this.serviceId = bucketJfmcInfo.getServiceId();
    this.url = bucketJfmcInfo.getUrl();
  }
}
