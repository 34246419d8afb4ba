/*
 * Stand-in for the gear host: its console. It does the host's part and no more: it creates the
 * XPression frame and device as a host would, then relays what its user types on standard input.
 */
package com.tallarix.gear.console;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.common.oglml.context.ScriptContext;
import com.tallarix.gear.device.ExternalObject;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.cmd.Command;
import com.tallarix.xpression.device.XPressionDevice;
import com.tallarix.xpression.device.XPressionFrame;
import com.tallarix.xpression.ogscript.RossTalkExOGScriptObjectFactory;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;

public class ConsoleHost
{
	private static final String HELP = "commands: get OID | list PREFIX | set OID[INDEX] VALUE | cmd ID name=value ... | eo ID"
			+ " | restore OID=VALUE ... | status | templates | js SCRIPT | jsclose | wait MS | close | quit";

	private final XPressionFrame frame;
	private final XPressionDevice device;
	private final RossTalkExOGScriptObjectFactory factory = new RossTalkExOGScriptObjectFactory();
	private ScriptContext scriptContext;
	private ScriptableObject scope;

	/** Arguments: server address, port, node name. */
	public static void main(String[] args) throws Exception
	{
		if (args.length < 3)
		{
			System.out.println("arguments: ADDRESS PORT NODE-NAME");
			return;
		}
		ConsoleHost host = new ConsoleHost(args[0], args[1], args[2]);
		System.out.println(HELP);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line = in.readLine(); line != null && !line.trim().equals("quit"); line = in.readLine())
		{
			try
			{
				host.run(line.trim());
			}
			catch (Exception e)
			{
				System.out.println("error: " + e);
			}
		}
		System.exit(0);
	}

	ConsoleHost(String address, String port, String nodeName)
	{
		frame = new XPressionFrame();
		device = new XPressionDevice(0, frame, new ConnectionSettings(
				new String[][] { { "address", address }, { "port", port }, { "node-name", nodeName } }));
	}

	void run(String line) throws Exception
	{
		String[] words = line.split("\\s+", 2);
		String rest = words.length > 1 ? words[1] : "";
		switch (words[0])
		{
		case "":
			break;
		case "get":
			print(rest);
			break;
		case "list":
			List<String> oids = new ArrayList<>();
			for (Param<?> p : device.getParams())
			{
				if (p.getOid().toString().startsWith(rest))
				{
					oids.add(p.getOid().toString());
				}
			}
			oids.stream().sorted().forEach(this::print);
			break;
		case "set":
			Matcher m = Pattern.compile("(\\S+?)(?:\\[(\\d+)\\])?\\s+(.*)").matcher(rest);
			if (!m.matches())
			{
				System.out.println("usage: set OID VALUE or set OID[INDEX] VALUE");
				break;
			}
			Param<?> param = device.locateParam(m.group(1));
			if (param == null)
			{
				System.out.println(m.group(1) + ": no such param");
				break;
			}
			Object value = param.toSimpleObject(m.group(3));
			if (m.group(2) == null)
			{
				device.requestParamChange(param, value);
			}
			else
			{
				device.requestParamChange(param, Integer.parseInt(m.group(2)), value);
			}
			print(m.group(1));
			break;
		case "cmd":
			// each name=value runs up to the next " name=" or the end of the line, so values may hold spaces
			String[] parts = rest.split("\\s+(?=[^\\s=]+=)");
			Map<String, Object> arguments = new HashMap<>();
			for (int i = 1; i < parts.length; i++)
			{
				String[] kv = parts[i].split("=", 2);
				arguments.put(kv[0], kv[1].matches("-?\\d+") ? (Object) Integer.valueOf(kv[1]) : kv[1]);
			}
			System.out.println(parts[0] + " -> " + device.executeCommand(new Command(OIDUtils.getFrom(parts[0]), arguments)));
			break;
		case "eo":
			ExternalObject eo = device.getExternalObject(Integer.parseInt(rest), false);
			System.out.println(eo == null ? "eo " + rest + ": none" : "eo " + rest + ": " + eo.getType() + ", " + eo.getBytes(0).length + " bytes");
			break;
		case "restore":
			Map<String, Object> saved = new HashMap<>();
			for (String pair : rest.split("\\s+"))
			{
				String[] kv = pair.split("=", 2);
				saved.put(kv[0], kv[1]);
			}
			device.restorePersistentValues(saved);
			saved.keySet().forEach(this::print);
			break;
		case "status":
			System.out.println("online=" + device.isOnline() + " status=" + device.getStatus() + " name=" + device.getLongName()
					+ " frame=" + frame.getStatusText());
			break;
		case "templates":
			Map<?, ?> templates = (Map<?, ?>) factory.getGlobalScriptTemplates(RossTalkExOGScriptObjectFactory.OBJECT_NAME, scriptContext());
			templates.keySet().forEach(System.out::println);
			break;
		case "js":
			Context cx = Context.enter();
			try
			{
				Object result = cx.evaluateString(scope(cx), rest, "console", 1, null);
				System.out.println("js -> " + Context.toString(result));
			}
			finally
			{
				Context.exit();
			}
			break;
		case "jsclose":
			if (scriptContext != null)
			{
				scriptContext.cleanUp();
			}
			scriptContext = null;
			scope = null;
			System.out.println("script context cleaned up");
			break;
		case "wait":
			Thread.sleep(Long.parseLong(rest));
			break;
		case "close":
			device.close();
			System.out.println("device closed");
			break;
		default:
			System.out.println(HELP);
		}
	}

	private ScriptContext scriptContext()
	{
		if (scriptContext == null)
		{
			scriptContext = new ScriptContext();
		}
		return scriptContext;
	}

	/** The scripts' scope: the factory's rosstalkex object and print. */
	private ScriptableObject scope(Context cx)
	{
		if (scope == null)
		{
			scope = cx.initStandardObjects();
			String name = RossTalkExOGScriptObjectFactory.OBJECT_NAME;
			ScriptableObject.putProperty(scope, name, Context.javaToJS(factory.createGlobalObject(name, scriptContext()), scope));
			cx.evaluateString(scope, "function print(x) { java.lang.System.out.println(String(x)); }", "print", 1, null);
		}
		return scope;
	}

	/** Prints "OID = value"; a struct param prints one line a row. */
	private void print(String oid)
	{
		Param<?> p = device.locateParam(oid);
		if (p == null)
		{
			System.out.println(oid + ": no such param");
			return;
		}
		Object[] values = p.getValue();
		if (values.length > 0 && values[0] instanceof Map)
		{
			for (int i = 0; i < values.length; i++)
			{
				System.out.println(oid + "." + i + " = " + show(values[i]));
			}
			return;
		}
		System.out.println(oid + " = " + (values.length == 1 ? show(values[0]) : show(values)));
	}

	private static String show(Object value)
	{
		if (value instanceof Object[])
		{
			StringJoiner j = new StringJoiner(", ", "[", "]");
			for (Object o : (Object[]) value)
			{
				j.add(show(o));
			}
			return j.toString();
		}
		if (value instanceof Map)
		{
			StringJoiner j = new StringJoiner(", ", "{", "}");
			((Map<?, ?>) value).forEach((k, v) -> j.add(k + "=" + show(v)));
			return j.toString();
		}
		return String.valueOf(value);
	}
}
