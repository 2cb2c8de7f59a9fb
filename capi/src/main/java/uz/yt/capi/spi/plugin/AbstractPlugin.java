/*
 * Base class for plugins that expose their own annotated methods as functions called through a
 * JSON request. The constructor scans the concrete subclass for @Func methods and records each one
 * with its parameter metadata. process parses a request, findFuncDef picks the matching entry, the
 * arguments are checked and the method is invoked by reflection. getApiDoc renders the same
 * entries as JSON. The other helpers prompt for a key password and cache it in session data under
 * a key with an expiry stamp, so calls inside that window skip the dialog.
 */
package uz.yt.capi.spi.plugin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.Provider;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import uz.yt.capi.gui.controller.Notifier;
import uz.yt.capi.gui.controller.NotifyType;
import uz.yt.capi.gui.controller.PasswordFrameController;
import uz.yt.capi.spi.plugin.annotation.Arg;
import uz.yt.capi.spi.plugin.annotation.Func;
import uz.yt.capi.spi.plugin.dto.SessionData;
import uz.yt.capi.spi.plugin.exception.FunctionException;
import uz.yt.capi.spi.plugin.json.JsonFailResponse;
import uz.yt.capi.spi.plugin.json.JsonFunctionCall;
import uz.yt.capi.spi.plugin.json.JsonResponse;
import uz.yt.capi.spi.plugin.json.JsonRuntimeException;
import uz.yt.capi.spi.plugin.manager.SessionManager;

public class AbstractPlugin implements Plugin {

    protected String name;
    protected String description;
    protected Provider provider;
    protected Notifier notifier;
    protected SessionManager sessionManager;

    /**
     * Read once, when the constructor builds gson; the field initializer runs before the
     * constructor body, so changing this value later, even in a subclass constructor, does not
     * change the Gson date format.
     */
    protected String dateFormat = "yyyy.MM.dd HH:mm:ss";
    private final Gson gson;

    /**
     * Filled only in the constructor; findFuncDef returns the first match in this list, whose
     * order comes from getDeclaredMethods and is not specified.
     */
    private final List<FuncDef> funcDefs;

    class ArgDef{
        String name;
        String description;
        boolean optional;
        public ArgDef(String name, String description, boolean optional) {
            this.name = name;
            this.description = description;
            this.optional = optional;
        }
    }

    /**
     * One callable function: its public name, version, description, the Method to invoke, and one
     * ArgDef per declared parameter in order, so args.size() equals the method's arity.
     */
    class FuncDef{
        String name;
        String version;
        String description;
        Method method;
        List<ArgDef> args;

        public FuncDef(String name, String version, String description, Method method) {
            this.name = name;
            this.version = version;
            this.description = description;
            this.method = method;
            this.args = new LinkedList<ArgDef>();
        }
    }


    public AbstractPlugin(String name, String description) {

        this.name = name;
        this.description = description;

        gson = new GsonBuilder()
                .disableHtmlEscaping()
                .setPrettyPrinting()
                .setDateFormat(dateFormat)
                .create();
        funcDefs = new LinkedList<FuncDef>();
        // Collect the @Func methods returning JsonResponse together with their @Arg parameters
        Method[] methods = getClass().getDeclaredMethods();
        for (Method method : methods) {
            // Only methods declared directly on the runtime class are seen, not inherited ones.
            // The return type must be exactly JsonResponse, so an annotated method declared to
            // return a subclass is skipped.
            if (method.getReturnType().equals(JsonResponse.class) && method.isAnnotationPresent(Func.class)) {
              Func func = method.getAnnotation(Func.class);
              String funcName = func.name().isEmpty() ? method.getName() : func.name();
              FuncDef funcDef = new FuncDef(funcName, func.version(), func.desc(), method);
              funcDefs.add(funcDef);
              Annotation[][] paramAnnots = method.getParameterAnnotations();
              int paramIndex = 0;
              for (Annotation[] annotations : paramAnnots) {
                  // A parameter without @Arg still gets an entry named by its position (p0, p1,
                  // ...), required and with no description, so the arity count always equals the
                  // parameter count.
                  ArgDef arg = new ArgDef("p"+paramIndex, "", false);
                  for (Annotation annotation : annotations) {
                      if (annotation.annotationType().equals(Arg.class)) {
                          arg.name = ((Arg)annotation).name();
                          arg.description = ((Arg) annotation).desc();
                          arg.optional = ((Arg) annotation).optional();
                      }
                  }
                  funcDef.args.add(arg);
                  paramIndex++;
              }
            }
        }
    }
    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public void setProvider(Provider provider) {
        this.provider = provider;
    }

    @Override
    public void setNotifier(Notifier notifier) {
        this.notifier = notifier;
    }

    @Override
    public void setSessionManager(SessionManager sessionManager) {
        this.sessionManager = sessionManager;
    }

    /**
     * Returns the addressed function, or null. Null fields count as empty, and a non-empty plugin
     * name must equal this plugin's name. A function matches on name and exact argument count; an
     * empty call version accepts any version, while a non-empty one must be equal. Example: a call
     * named "sign" with two arguments and no version gets the first "sign" entry that has two
     * parameters.
     */
    private FuncDef findFuncDef(JsonFunctionCall call) {
        String plugin = call.getPlugin() == null ? "" : call.getPlugin().trim();
        String pluginVersion = call.getPluginVersion() == null ? "" : call.getPluginVersion().trim();
        String callName = call.getName() == null ? "" : call.getName().trim();
        String[] arguments = call.getArguments() == null ? new String[0] : call.getArguments();
        String callVersion = call.getVersion() == null ? "" : call.getVersion();

        if (!plugin.isEmpty() && !plugin.equals(getName())) {
            return null;
        }
        if (!pluginVersion.isEmpty() && !pluginVersion.equals(callVersion)) {
            return null;
        }
        if (callName.isEmpty()) {
            return null;
        }

        for (FuncDef funcDef : funcDefs) {
            if (funcDef.name.equals(callName) && arguments.length == funcDef.args.size()) {
                if (!callVersion.isEmpty() && callVersion.equals(funcDef.version) ||  callVersion.isEmpty()) {
                    return funcDef;
                }
            }
        }
        return null;
    }

    @Override
    public JsonResponse process(String json) throws FunctionException {

        JsonFunctionCall call = gson.fromJson(json, JsonFunctionCall.class);
        FuncDef funcDef = findFuncDef(call);
        if (funcDef == null) {
            return null;
        }
        try {
            String[] arguments = call.getArguments() == null ? new String[0] : call.getArguments();
            // The arity already matched, so index i is valid in funcDef.args. A null or blank
            // value at a required position returns a fail response naming that index, and the
            // method is never called.
            for (int i = 0; i < arguments.length; i++) {
                if ((arguments[i] == null || arguments[i].trim().isEmpty()) && !funcDef.args.get(i).optional) {
                    return new JsonFailResponse("Обнаружен недействительный аргумент #"+i);
                }
            }
            // The string array becomes the parameter list, so every parameter must accept a
            // String. A mismatch raises IllegalArgumentException, which is handled below. A null
            // argument array can reach this call only for a zero-parameter method.
            return (JsonResponse) funcDef.method.invoke(this, (Object[]) call.getArguments());
        }catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e){
            // Exceptions thrown inside the method arrive wrapped in InvocationTargetException and
            // are unwrapped first. A FunctionException goes on to the caller; any other exception
            // becomes a response holding its simple class name and message.
            Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
            if (cause instanceof FunctionException) {
                throw (FunctionException) cause;
            }
            return new JsonRuntimeException(cause.getClass().getSimpleName(), cause.getMessage());
        }
    }

    @Override
    public String getApiDoc() {
        StringBuilder sb = new StringBuilder();
        sb.append("{").append("\n");
        sb.append("\t\"").append("name").append("\": ").append("\"").append(this.name).append("\",").append("\n");
        sb.append("\t\"").append("description").append("\": ").append("\"").append(this.description).append("\"");
        if (!funcDefs.isEmpty()) {
            sb.append(",\n");
            sb.append("\t\"").append("functions").append("\": ").append("[");
            Iterator<FuncDef> funcIterator = funcDefs.iterator();
            while (funcIterator.hasNext()) {
                FuncDef funcDef = funcIterator.next();
                sb.append("{").append("\n");
                sb.append("\t\t\"").append("name").append("\": ").append("\"").append(funcDef.name).append("\",").append("\n");
                sb.append("\t\t\"").append("version").append("\": ").append("\"").append(funcDef.version).append("\",").append("\t\n");
                sb.append("\t\t\"").append("description").append("\": ").append("\"").append(funcDef.description).append("\",").append("\n");
                sb.append("\t\t\"").append("arguments").append("\": ").append("[");
                if (!funcDef.args.isEmpty()) {
                    Iterator<ArgDef> argIterator = funcDef.args.iterator();
                    while (argIterator.hasNext()){
                        ArgDef argDef = argIterator.next();
                        sb.append("{").append("\n");
                        sb.append("\t\t\t\"").append("name").append("\" : ").append("\"").append(argDef.name).append("\",\n");
                        sb.append("\t\t\t\"").append("optional").append("\" : ").append("\"").append(argDef.optional).append("\",\n");
                        sb.append("\t\t\t\"").append("description").append("\" : ").append("\"").append(argDef.description).append("\"\n");
                        sb.append("\t\t}").append(argIterator.hasNext() ? "," : "");
                    }
                    sb.append("],").append("\n");
                } else {
                    sb.append("],\n");
                }
                sb.append("\t\t\"").append("plugin").append("\": \"").append(this.name).append("\"\n");
                sb.append("\t}").append(funcIterator.hasNext() ? "," : "");
            }
            sb.append("]").append("\n");
        }
        else {
            sb.append("\n");
        }
        sb.append("}");
        return sb.toString();
    }
    
    /**
     * Opens the password frame and shows the save checkbox only when showCheckBox is true. Returns
     * the info the controller holds afterwards, including whether the user confirmed.
     */
    protected PasswordFrameController.PasswordInfo getPassword(String title, String text, boolean showCheckBox) {

        PasswordFrameController controller = new PasswordFrameController();
        controller.setCheckBoxVisible(showCheckBox);
        controller.getPassword(title, text);
        return controller.getPasswordInfo();
    }

    /**
     * Epoch milliseconds for now plus the given minutes; for example, 360 gives a moment six hours
     * ahead, and a negative value gives a moment in the past.
     */
    protected long getTimeAfterMinutes(int minutes){
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        cal.add(Calendar.MINUTE, minutes);
        return cal.getTime().getTime();
    }

    /**
     * True only when now is strictly after time, so a stamp equal to the current millisecond still
     * counts as valid.
     */
    protected boolean isExpired(long time){
        Date now = new Date();
        Date at = new Date(time);
        return now.after(at);
    }

    /**
     * Returns null when there is no session, no stored password, or an expiry stamp that has
     * passed. A password stored without an expiry key never expires here. An expired entry is left
     * in place, and only expirePassword removes it. The stamp must be a Long, which is how
     * savePasswordForMinutes stores it.
     */
    protected String getKeyPassword(SessionData sessionData){
        if (sessionData == null) {
            return null;
        }
        if (sessionData.containsKey("$$PASSWORD")) {
            if (sessionData.containsKey("$$PASSWORD_EXPIRES_AT")) {
                Long time = (Long) sessionData.get("$$PASSWORD_EXPIRES_AT");
                if (isExpired(time)) {
                    return null;
                }
            }
            return (String) sessionData.get("$$PASSWORD");
        }
        return null;
    }

    /**
     * Removes both cache keys; sessionData must not be null.
     */
    protected void expirePassword(SessionData sessionData){
        sessionData.remove("$$PASSWORD");
        sessionData.remove("$$PASSWORD_EXPIRES_AT");

    }

    /**
     * Stores the password with an absolute expiry time that many minutes from now; sessionData
     * must not be null.
     */
    protected void savePasswordForMinutes(String password, int minutes, SessionData sessionData){
        sessionData.put("$$PASSWORD", password);
        sessionData.put("$$PASSWORD_EXPIRES_AT", getTimeAfterMinutes(minutes));
    }

    /**
     * Always prompts, hides the save checkbox and caches nothing.
     */
    protected String askKeyPassword(String title, String text) {
        return askKeyPassword(title, text, null, true, false);
    }

    /**
     * Reuses a valid cached password and prompts only when there is none, with the save checkbox
     * shown.
     */
    protected String askKeyPassword(String title, String text, SessionData sessionData) {
        return askKeyPassword(title, text, sessionData, false, true);
    }

    /**
     * Same as the three-argument form, but when force is true it prompts even if a cached password
     * is still valid.
     */
    protected String askKeyPassword(String title, String text, SessionData sessionData, boolean force) {
        return askKeyPassword(title, text, sessionData, force, true);
    }

    /**
     * Prompts when force is set or no valid password is cached, first sending a warning if a
     * notifier was injected. Cancelling returns null and leaves the session unchanged. When there
     * is a session, the new password is cached for 360 minutes if the user ticked the save box and
     * for 1 minute if not, so a call within that time reuses it.
     */
    protected String askKeyPassword(String title, String text, SessionData sessionData, boolean force, boolean allowSave) {
        String password = getKeyPassword(sessionData);
        if (force || password == null) {
            if (notifier != null) {
                notifier.send("Пароль", "Введите пароль", NotifyType.WARNING);
            }
            PasswordFrameController.PasswordInfo passwordInfo =  getPassword(title, text, allowSave);
            if (!passwordInfo.isOk()) {
                return null;
            }
            password = String.valueOf(passwordInfo.getPassword());
            if (sessionData != null) {
                if (passwordInfo.isSaveTemporary()) {
                    savePasswordForMinutes(password, 360, sessionData);
                }
                else {
                    savePasswordForMinutes(password, 1, sessionData);
                }
            }

        }
        return password;
    }

}
