/*
 * Lists the OBD commands the app knows in one fixed order. getCommands builds a new list of new
 * command objects on every call, so no two callers ever share a command instance or its state.
 * ConfigActivity calls it to add one checkbox per command, keyed by the command's name, in this
 * order. Adding or removing an entry here therefore also adds or removes a setting on that screen.
 */
package com.calvavik.client.obd.config;

import com.github.pires.obd.commands.SpeedCommand;
import com.github.pires.obd.commands.control.DistanceMILOnCommand;
import com.github.pires.obd.commands.control.DtcNumberCommand;
import com.github.pires.obd.commands.control.EquivalentRatioCommand;
import com.github.pires.obd.commands.control.ModuleVoltageCommand;
import com.github.pires.obd.commands.control.TimingAdvanceCommand;
import com.github.pires.obd.commands.engine.LoadCommand;
import com.github.pires.obd.commands.engine.MassAirFlowCommand;
import com.github.pires.obd.commands.engine.OilTempCommand;
import com.github.pires.obd.commands.engine.RuntimeCommand;
import com.github.pires.obd.commands.engine.ThrottlePositionCommand;
import com.github.pires.obd.commands.fuel.AirFuelRatioCommand;
import com.github.pires.obd.commands.fuel.FindFuelTypeCommand;
import com.github.pires.obd.commands.fuel.FuelLevelCommand;
import com.github.pires.obd.commands.fuel.FuelTrimCommand;
import com.github.pires.obd.commands.pressure.BarometricPressureCommand;
import com.github.pires.obd.commands.pressure.FuelPressureCommand;
import com.github.pires.obd.commands.pressure.FuelRailPressureCommand;
import com.github.pires.obd.commands.pressure.IntakeManifoldPressureCommand;
import com.github.pires.obd.commands.temperature.AirIntakeTemperatureCommand;
import com.github.pires.obd.commands.temperature.AmbientAirTemperatureCommand;
import com.github.pires.obd.commands.temperature.EngineCoolantTemperatureCommand;
import com.github.pires.obd.commands.ObdCommand;
import com.github.pires.obd.enums.FuelTrim;

import java.util.ArrayList;

/**
 * The OBD commands read on every round, one for each value ObdActivity records.
 */
public final class ObdConfig {

	/**
	 * The private constructor keeps the class static-only, so it can never be instantiated.
	 */
	private ObdConfig() {
	}

	/**
	 * Returns 22 commands. The list is freshly built and mutable, so a caller may reorder it or
	 * drop entries without affecting any other caller.
	 */
	public static ArrayList<ObdCommand> getCommands() {
		ArrayList<ObdCommand> cmds = new ArrayList<ObdCommand>();
		cmds.add(new SpeedCommand());
		cmds.add(new MassAirFlowCommand());
		cmds.add(new RuntimeCommand());
		cmds.add(new EngineCoolantTemperatureCommand());
		cmds.add(new AirIntakeTemperatureCommand());
		cmds.add(new FuelLevelCommand());
		cmds.add(new ThrottlePositionCommand());
		cmds.add(new FindFuelTypeCommand());
		cmds.add(new TimingAdvanceCommand());
		// Unlike the others, this command takes an argument. FuelTrim.LONG_TERM_BANK_1 makes it
		// read the long-term trim of bank 1 only, so other trims would each need their own entry.
		cmds.add(new FuelTrimCommand(FuelTrim.LONG_TERM_BANK_1));
		cmds.add(new LoadCommand());
		cmds.add(new AirFuelRatioCommand());
		cmds.add(new OilTempCommand());
		cmds.add(new BarometricPressureCommand());
		cmds.add(new FuelPressureCommand());
		cmds.add(new FuelRailPressureCommand());
		cmds.add(new IntakeManifoldPressureCommand());
		cmds.add(new AmbientAirTemperatureCommand());
		cmds.add(new ModuleVoltageCommand());
		cmds.add(new EquivalentRatioCommand());
		cmds.add(new DistanceMILOnCommand());
		cmds.add(new DtcNumberCommand());
		return cmds;
	}
}
