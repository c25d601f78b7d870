package kd.fi.bcm.business.export.strategy;

import java.io.IOException;
import java.util.Map;

import kd.bos.entity.MainEntityType;

/**
 * One way of exporting the rows of an entity to a file; each export returns the file's path.
 */
public interface IExport {

    /**
     * Takes the export template by its id.
     */
    String export(String routeAppId, long template, String formId, String entityName, Map<String, Object> outputParams) throws IOException;

    /**
     * The same export, also given the entity type of the rows.
     */
    String export(MainEntityType mainEntityType, String routeAppId, long importTemplateId, String formId, String entityName, Map<String, Object> outputParams) throws IOException;
}
