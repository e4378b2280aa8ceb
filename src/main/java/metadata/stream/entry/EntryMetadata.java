package metadata.stream.entry;

/**
 * Describes the content a stream entry provides. The archive code hands it out with the entry
 * and reads nothing from it.
 */
public interface EntryMetadata {
}
