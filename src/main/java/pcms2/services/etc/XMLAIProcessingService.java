package pcms2.services.etc;

import java.io.IOException;

import org.w3c.dom.Document;

import pcms2.framework.Service;
import pcms2.framework.config.ConfigurationException;

/**
 * Service contract that processes one DOM Document per call, reporting failures as IOException or
 * ConfigurationException.
 */
public interface XMLAIProcessingService extends Service
{
    /** Processes a single document
     * @param pDoc The document to process
     * @throws java.io.IOException On I/O error
     * @throws pcms2.framework.config.ConfigurationException On invalid configuration
     */
    public void processDocument(Document pDoc, String pHandler) throws IOException, ConfigurationException;
}
