/*
 * Pairs a session with a connection token and user id, using chained fluent accessors.
 */
package com.quaronia.dcvsm.client.model;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(fluent = true, chain = true)
public class SessionConnectionData {

    private Session session;
    private String connectionToken;
    private String userId;
}
