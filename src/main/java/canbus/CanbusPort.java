/*
 * Contract for a CAN bus port: open by name, close, read, write.
 */
package canbus;

public interface CanbusPort {
    public boolean openCanbus (String portName);
    public void closeCanbus();
    public CanbusMessage readMessage();
    public void writeMessage(CanbusMessage canbusMessage);
}
