/*
 * Holds the string constants used when emitting to-do handling metrics: metric names, keys for the
 * dimensions attached to each emission, and reason values split into error and success groups.
 * Every member is a static final string, so callers use them directly, and the private constructor
 * keeps the class from being instantiated.
 */
package com.amazon.audible.sdk.todo.metrics;

/**
 * Class representing all the Metrics and its values that can be emitted from Audible To Do Handler.
 *
 */
public final class AudibleToDoMetrics {
    /**
     * Each value is the exact text that is emitted, so renaming a Java constant is harmless, but
     * editing its value changes what downstream reports see.
     */
    public static final String lphToDo = "LphToDo";

    public static final String updateAnnotationsToDo = "UpdateAnnotationsToDo";

    public static final String companionMappingToDo = "CompanionMappingToDo";

    /**
     * This is the generic name, kept separate from the three topic-specific names above.
     */
    public static final String toDo = "ToDo";

    // ===========================================================================
    //                          OPERATION KEYS
    // ===========================================================================

    public static final String serviceNameKey = "serviceName";

    /**
     * Keys only name a dimension; the caller supplies the value paired with each one at emission
     * time.
     */
    public static final String topicKey = "topic";

    public static final String actionKey = "action";

    public static final String marketplaceKey = "marketplace";

    // ===========================================================================
    //                          ERROR REASONS
    // ===========================================================================

    public static final String requiredServiceNotLoaded = "RequiredServiceNotLoaded";

    public static final String unsupportedTopic = "UnsupportedTopic";

    public static final String toDoItemNull = "ToDoItemNull";

    public static final String payloadNull = "PayloadNull";

    /**
     * A value can differ from its Java name in case, for example cdeTypeNull emits CDETypeNull, so
     * search reports by the value string.
     */
    public static final String cdeTypeNull = "CDETypeNull";

    public static final String cdeKeyNull = "CDEKeyNull";

    public static final String unsupportedAction = "UnsupportedAction";

    public static final String catalogEntryNotExists = "CatalogEntryNotExists";

    public static final String wshipersyncOff = "WshipersyncOff";

    public static final String dbSaveFailed = "DBSaveFailed";

    // ===========================================================================
    //                          SUCCESS REASONS
    // ===========================================================================

    public static final String toDoSuccess = "ToDoSuccess";

    public static final String lphFromSameDevice = "LPHFromSameDevice";

    public static final String payloadValuesFormatError = "PayloadValuesFormatError";

    public static final String marketplaceNotSupported = "MarketplaceNotSupported";

    public static final String companionMappingUpdateError = "CompanionMappingUpdateError";

    /**
     * The private constructor leaves no way to create an instance, so the class serves only as a
     * holder of constants.
     */
    private AudibleToDoMetrics() {}
}
