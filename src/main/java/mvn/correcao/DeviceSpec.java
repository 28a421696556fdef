package mvn.correcao;

/**
 * Type and id are kept as text and parsed as decimal only when the device is attached.
 */
final class DeviceSpec
{
    public String type;
    public String id;
    public String[] properties;
    
    public DeviceSpec() {
        this.type = null;
        this.id = null;
        // Starting from an empty array lets appending skip a null check.
        this.properties = new String[0];
    }
}
