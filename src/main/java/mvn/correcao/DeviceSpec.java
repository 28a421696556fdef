package mvn.correcao;

/**
 * Addresses are kept as text and parsed as decimal only when the device is attached.
 */
final class DeviceSpec
{
    public String fromAddress;
    public String toAddress;
    public String[] lines;
    
    public DeviceSpec() {
        this.fromAddress = null;
        this.toAddress = null;
        // Starting from an empty array lets appending skip a null check.
        this.lines = new String[0];
    }
}
