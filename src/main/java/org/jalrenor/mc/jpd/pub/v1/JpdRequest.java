package org.jalrenor.mc.jpd.pub.v1;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import jakarta.validation.constraints.NotBlank;

import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.jalrenor.mc.jpd.ChangeRequest;
import org.jalrenor.mc.jpd.HasCredentials;

/**
 * Body of register and update: the JPD's name and URL, and either a token or a username/password
 * pair (an update may leave both out to keep the current access).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class JpdRequest implements HasCredentials {
    @NotBlank
    private String name;
    @NotBlank
    private String url;
    /**
     * Token and password are left out of toString.
     */
    @ToString.Exclude
    private String token;
    private String username;
    @ToString.Exclude
    private String password;
    private Set<String> tags;

    /**
     * Fields are copied unchanged. Null tags stay null, which on update keeps the stored tags.
     */
    public ChangeRequest toChangeRequest() {
        return ChangeRequest.builder()
                .name(name)
                .url(url)
                .token(token)
                .username(username)
                .password(password)
                .tags(tags)
                .build();
    }
}
