// Stand-in for the host platform's OLAP metadata command: create or drop items of a kind under an owner path.
package kd.bos.olap.dataSources;

import kd.bos.olap.common.CommandTypes;
import kd.bos.olap.metadata.MetadataTypes;

public class MetadataCommandInfo extends CommandInfo {

    private final String ownerName;
    private final MetadataTypes metadataType;
    private final CommandTypes commandType;
    private final MetadataItem[] items;

    public MetadataCommandInfo(String ownerName, MetadataTypes metadataType, CommandTypes commandType,
            MetadataItem... items) {
        this.ownerName = ownerName;
        this.metadataType = metadataType;
        this.commandType = commandType;
        this.items = items;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public MetadataTypes getMetadataType() {
        return metadataType;
    }

    public CommandTypes getCommandType() {
        return commandType;
    }

    public MetadataItem[] getItems() {
        return items;
    }
}
