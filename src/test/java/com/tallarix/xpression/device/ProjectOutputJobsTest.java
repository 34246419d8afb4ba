package com.tallarix.xpression.device;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.gear.param.Param;

import org.junit.jupiter.api.Test;

/** Projects, outputs, list refreshes and RossTalk. */
class ProjectOutputJobsTest extends ServerFixture
{
	private int rows(String oid)
	{
		return device.locateParam(oid).getElementCount();
	}

	@Test
	void loadAddAndCloseProjects() throws Exception
	{
		set("xprn.functions.loadproject", "D:/Shows/Late.xpf");
		// Loading replaces the open projects, so the loaded one becomes project 0 and the count
		// drops to one, after which the take items load again.
		awaitValue("xprn.project.0.name", "Late");
		await(() -> rows("xprn.project") == 1, "one project");
		awaitValue("xprn.sequenceitem.take10.name", "Anchor Name");

		set("xprn.functions.addproject", "D:/Shows/Extra.xpf");
		awaitValue("xprn.project.1.path", "D:/Shows/Extra.xpf");
		set("xprn.functions.closeproject", 1);
		awaitValue("xprn.project.0.name", "Extra");

		command("cmds.load_project", "projectPath", "D:/Shows/Morning.xpf");
		awaitValue("xprn.project.0.name", "Morning");
		command("cmds.add_project", "projectPath", "D:/Shows/Sport.xpf");
		awaitValue("xprn.project.1.name", "Sport");
		command("cmds.close_project", "projectNum", 1);
		await(() -> rows("xprn.project") == 1, "one project left");

		// Closing all projects leaves the project param with zero rows.
		command("cmds.close_allproject");
		await(() -> rows("xprn.project") == 0, "no projects");
	}

	@Test
	void clearLayersAndOutputs() throws Exception
	{
		command("cmds.take", "takeid", 10);
		command("cmds.take", "takeid", 11);
		// Take 10 shows on output 0 layer 4 and take 11 on layer 5 in the outputstate params.
		awaitValue("xprn.outputs.0.outputstate.4.takeid", 10);
		awaitValue("xprn.outputs.0.outputstate.5.takeid", 11);

		// Clearing this one layer takes take 10 offline while take 11 stays online.
		command("cmds.clearlayer", "output", 1, "layer", 1);
		awaitValue("xprn.sequencerlist.1.state", "");
		assertEquals("online", value("xprn.sequencerlist.2.state"));
		set("xprn.outputs.0.outputstate.5.clear", 1);
		awaitValue("xprn.sequencerlist.2.state", "");

		command("cmds.take", "takeid", 10);
		awaitValue("xprn.sequencerlist.1.state", "online");
		command("cmds.clearalllayers", "output", 1);
		awaitValue("xprn.sequencerlist.1.state", "");

		command("cmds.take", "takeid", 11);
		awaitValue("xprn.sequencerlist.2.state", "online");
		set("xprn.functions.clearoutput", 0);
		awaitValue("xprn.sequencerlist.2.state", "");

		command("cmds.take", "takeid", 20);
		awaitValue("xprn.outputs.1.outputstate.3.takeid", 20);
		// Clearing all outputs also reaches output 1, so take 20 goes offline and its layer's
		// takeid falls back to 0.
		command("cmds.clearalloutputs");
		awaitValue("xprn.sequencerlist.4.state", "");
		awaitValue("xprn.outputs.1.outputstate.3.takeid", 0);
	}

	@Test
	void refreshFetchesEachListAgainAndResetsItsFlag() throws Exception
	{
		String[][] lists = { { "xprn.refreshclips", "xprn.cliplist" }, { "xprn.refreshscenes", "xprn.scenelist" },
				{ "xprn.refreshgroups", "xprn.sequencerlist" } };
		for (String[] flagAndList : lists)
		{
			Param<?> flag = device.locateParam(flagAndList[0]);
			int before = rows(flagAndList[1]);
			// The list is emptied and the flag set to 1 directly first, so the waits that follow
			// only pass once the request has fetched the same row count again and put the flag
			// back to 0.
			device.locateParam(flagAndList[1]).setValue(device, new Object[0], Param.UpdateType.Report);
			flag.setValue(device, 1, Param.UpdateType.Report);
			device.requestParamChange(flag, 1);
			await(() -> rows(flagAndList[1]) == before, flagAndList[1] + " fetched again");
			awaitValue(flagAndList[0], 0);
		}
	}

	@Test
	void rossTalkReachesTheServer()
	{
		command("cmds.send_rosstalk", "command", "GPI 1");
		await(() -> serverOut.toString().contains("GPI 1"), "the server prints the message");
		assertTrue(device.isOnline());
	}
}
