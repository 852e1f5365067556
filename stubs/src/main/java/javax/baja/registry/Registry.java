/* Stand-in for the host station framework that loads this module. */
package javax.baja.registry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.baja.agent.AgentInfo;
import javax.baja.agent.AgentList;
import javax.baja.file.BDataFile;
import javax.baja.file.types.image.BImageFile;
import javax.baja.file.types.text.BPxFile;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.BPermissions;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Type;

import com.tridium.file.types.gzip.BGzipFile;

/**
 * The station's registry: the loaded types by spec, the file type of each extension and the
 * agents registered on each type.
 */
public final class Registry
{
  /**
   * The loaded type with the spec "module:Name".
   */
  public TypeInfo getType(String spec)
  {
    TypeInfo type = types.get(spec);
    if (type == null)
      throw new IllegalArgumentException("Unknown type: " + spec);
    return type;
  }

  /**
   * The file type of the extension; its instances take their content type from the extension
   * until they get a store.
   */
  public TypeInfo getFileTypeForExtension(String extension)
  {
    String ext = extension == null ? "" : extension.toLowerCase();
    Class<?> cls;
    switch (ext)
    {
      case "png": case "gif": case "jpg": case "jpeg": case "svg": case "ico": cls = BImageFile.class; break;
      case "gz": cls = BGzipFile.class; break;
      case "px": cls = BPxFile.class; break;
      default: cls = BDataFile.class;
    }
    return new TypeInfo(cls, "baja")
    {
      @Override
      public BObject getInstance()
      {
        BDataFile file = (BDataFile)super.getInstance();
        file.setExtension(ext);
        return file;
      }
    };
  }

  /**
   * The agents registered on the type or on any of its supertypes, in registration order.
   */
  public AgentList getAgents(TypeInfo target)
  {
    List<AgentInfo> list = new ArrayList<>();
    for (Agent agent : agents)
      if (target.is(types.get(agent.onSpec)))
        list.add(agent);
    return new AgentList(list);
  }

  /**
   * Register an agent that its type's annotation does not name.
   */
  public void addAgent(Type agentType, String onSpec, BPermissions required)
  {
    agents.add(new Agent(agentType, onSpec, required));
  }

  /**
   * Record a newly loaded type and the agents its annotation declares.
   */
  public void register(Type type)
  {
    types.put(type.toString(), type);
    NiagaraType annotation = type.getTypeClass().getAnnotation(NiagaraType.class);
    if (annotation != null)
      for (AgentOn on : annotation.agent())
        for (String spec : on.types())
          addAgent(type, spec, BPermissions.operatorRead);
  }

  private static final class Agent
    implements AgentInfo
  {
    Agent(Type type, String onSpec, BPermissions required)
    {
      this.type = type;
      this.onSpec = onSpec;
      this.required = required;
    }

    @Override
    public String getAgentId()
    {
      return type.toString();
    }

    @Override
    public TypeInfo getAgentType()
    {
      return type;
    }

    @Override
    public BPermissions getRequiredPermissions()
    {
      return required;
    }

    @Override
    public BObject getInstance()
    {
      return type.getInstance();
    }

    @Override
    public String getDisplayName(Context cx)
    {
      return type.getTypeName();
    }

    private final Type type;
    private final String onSpec;
    private final BPermissions required;
  }

  private final Map<String, TypeInfo> types = new ConcurrentHashMap<>();
  private final List<Agent> agents = new java.util.concurrent.CopyOnWriteArrayList<>();
}
