/*
 * Lets BackupRestorer read the received entries without knowing where they came from; nothing here
 * fixes their order.
 */
package app.backup;

import java.util.List;

import session.SessionItem;

/**
 * Entries received from the old phone that BackupRestorer writes back: one per file, named by
 * the entry's host and carried Base64-encoded in its token, as BackupCollector reads them
 * (preference files or databases).
 */
public interface BackupSource {

    List<SessionItem> getEntries();
}
