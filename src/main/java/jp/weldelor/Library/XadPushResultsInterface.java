/*
 * Callbacks through which XadPush reports success or failure of each operation.
 */
package jp.weldelor.Library;

public interface XadPushResultsInterface
{
    void xadDidReceiveResultChangeState(boolean result);
    void xadDidReceiveResultInitAws(boolean result);
    void xadDidReceiveResultSendQueue(boolean result);
    void xadDidReceiveResultSetToken(boolean result);
}
