/*
 * Abstract base for script compiler plugins: a subclass supplies a service name, and activate
 * looks up the VFS and invoke services into protected fields, then registers the instance under
 * that name as a ScriptCompilerPluginService.
 */
package pcms2.judging.plugins.base;

import java.io.IOException;

import pcms2.framework.BaseComponent;
import pcms2.framework.config.ConfigurationException;
import pcms2.judging.services.ScriptCompilerPluginService;
import pcms2.services.invoke.VirtualInvokeService;
import pcms2.services.vfs.VFSService;

public abstract class BaseScriptCompilerPlugin
        extends BaseComponent
    implements ScriptCompilerPluginService {

    private final String serviceName;

    public BaseScriptCompilerPlugin(String serviceName) {
        this.serviceName = serviceName;
    }

    protected VFSService vfs;

    protected VirtualInvokeService invoker;

    /**
     * The lookups precede registration, so the fields are set before the instance is published; an
     * override that skips this leaves both null.
     */
    protected void activate()
            throws IOException, ConfigurationException {
        this.vfs = (VFSService) lookupService(null, VFSService.class);
        this.invoker = (VirtualInvokeService) lookupService(
                null,
                VirtualInvokeService.class);
        registerService(
                serviceName,
                ScriptCompilerPluginService.class,
                this);
    }

}
