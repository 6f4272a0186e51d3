/*
 * Activation event carrying an activation type and a boot-time count, both stored as strings in
 * the shared payload.
 */
package dradelor.sdk.core.count;

/**
 * Description : 启动event
 */
public class ActiveEvent extends BaseEvent {

    public ActiveEvent() {
        super(ACTION_ACTIVE);
    }

    public ActiveEvent setActiveType(int activeType) {
        putValue("es_active_type", activeType);
        return this;
    }

    /**
     * Returns the base type, so calls chained after this one can reach only BaseEvent methods.
     */
    public BaseEvent setBootTimes(int bootTimes) {
        putValue(BaseEvent.BOOT_TIME, bootTimes);
        return this;
    }
}
