/*
 * Tests drive Main.main end to end through run, which captures what it prints, then check the
 * files written under target/test-out and protol/msg/luaproto. The server test compiles the
 * generated Java against the protobuf library with the system compiler. The phone test runs protoc
 * and g++ on its output and then calls GenMsg directly on the resulting descriptor set. All paths
 * are relative, so the working directory must be the repository root, and output folders persist
 * between runs.
 */
package com.brimemex.core.gen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import javax.tools.ToolProvider;

import org.junit.Test;

import com.brimemex.core.gen.msg.GenMsg;

/**
 * Runs Main from the repository root as a user does; needs the README's setup (protoc.exe link,
 * stubs/ on PATH).
 */
public class MainTest {

	/**
	 * Input folder passed as protoDir by every test except the duplicate-id one.
	 */
	private static final String FRAGMENTS = "src/test/resources/proto";
	/**
	 * Folder where phone mode writes one .proto per type; the phone test also seeds and reads it
	 * directly.
	 */
	private static final Path LUA_PROTO = Paths.get("protol/msg/luaproto");

	private static String run(String... args) throws Exception {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		PrintStream old = System.out;
		// The buffer and the later decode both use UTF-8 so the Chinese error text in
		// usageAndUnknownKey compares exactly.
		System.setOut(new PrintStream(buffer, true, "UTF-8"));
		try {
			Main.main(args);
		} finally {
			// Restored in finally so a throwing main does not leave later tests printing into a
			// dead buffer.
			System.setOut(old);
		}
		return buffer.toString("UTF-8");
	}

	private static Path outputDir(String name) throws Exception {
		// Succeeds when the folder already exists, so files from earlier runs remain; tests delete
		// the files they check for absence or freshness.
		return Files.createDirectories(Paths.get("target/test-out", name));
	}

	private static String read(Path file) throws Exception {
		return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
	}

	@Test
	public void serverWritesMsgIdsThatCompileWithProtocJava() throws Exception {
		// The space checks that protoc gets the target folder as one argument.
		Path out = outputDir("server out");
		// Removing Msg.java first means the exists check below proves this run produced it.
		Files.deleteIfExists(out.resolve("demo/msg/Msg.java"));
		run("server", FRAGMENTS, out.toString(), "package demo.msg;");

		String msgIds = read(out.resolve("demo/msg/MsgIds.java"));
		assertTrue(msgIds.contains("package demo.msg;"));
		assertTrue(msgIds.contains("public static final int Item = 1001;"));
		assertTrue(msgIds.contains("public static final int Bag = 1002;"));
		// Plain carries no msgid, so it gets no constant.
		assertFalse(msgIds.contains("Plain"));
		assertTrue(Files.exists(out.resolve("demo/msg/Msg.java")));

		// The classpath is the jar or folder that holds protobuf's Message class, found through
		// its code source.
		List<String> javac = new ArrayList<>(List.of("-d", outputDir("server-classes").toString(), "-cp",
				new File(com.google.protobuf.Message.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath()));
		// Every .java under out is compiled, so leftovers from earlier runs must compile too.
		Files.walk(out).filter(p -> p.toString().endsWith(".java")).forEach(p -> javac.add(p.toString()));
		// The compiler returns 0 on success; null streams fall back to System.in, out and err.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, javac.toArray(new String[0])));
	}

	@Test
	public void repeatedIdIsReportedAndNoMsgIdsWritten() throws Exception {
		Path out = outputDir("dup");
		Path msgIds = out.resolve("demo/msg/MsgIds.java");
		// Deleted first so the assertFalse below shows nothing was written by this run.
		Files.deleteIfExists(msgIds);
		String printed = run("server", "src/test/resources/dup", out.toString(), "package demo.msg;");

		// Both names sharing 2001 must be printed.
		assertTrue(printed.contains("Login -> 2001"));
		assertTrue(printed.contains("Logout -> 2001"));
		assertFalse(Files.exists(msgIds));
	}

	@Test
	public void phoneWritesMsgIdManagerAndOneProtoEachType() throws Exception {
		Path out = outputDir("phone");
		Files.createDirectories(LUA_PROTO);
		// An empty leftover file; the later assertFalse shows phone mode clears the folder before
		// writing.
		Files.write(LUA_PROTO.resolve("Stale.proto"), new byte[0]);
		Files.copy(Paths.get("protol/msg/options.proto"), LUA_PROTO.resolve("options.proto"),
				StandardCopyOption.REPLACE_EXISTING);
		run("phone", FRAGMENTS, out.toString(), "package demo.msg;");

		String cpp = read(out.resolve("MsgIdManager.cpp"));
		assertTrue(cpp.contains("{\"Item\", 1001}"));
		assertTrue(cpp.contains("{\"Bag\", 1002}"));
		assertTrue(read(out.resolve("MsgIdManager.h")).contains("class MsgIdManager"));

		assertFalse(Files.exists(LUA_PROTO.resolve("Stale.proto")));
		String bag = read(LUA_PROTO.resolve("Bag.proto"));
		assertTrue(bag.contains("import \"options.proto\";"));
		assertTrue(bag.contains("import \"Item.proto\";"));
		assertTrue(bag.contains("option (msgid) = 1002;"));
		assertTrue(bag.contains("repeated Item items = 1;"));
		assertTrue(read(LUA_PROTO.resolve("Color.proto")).contains("BLUE = 2;"));
		assertFalse(read(LUA_PROTO.resolve("Plain.proto")).contains("msgid"));

		// Absolute because protoc runs with LUA_PROTO as its working directory.
		Path set = out.resolve("luaproto.desc").toAbsolutePath();
		// -I. lets imports such as "Item.proto" resolve inside LUA_PROTO.
		List<String> protoc = new ArrayList<>(List.of(new File("protoc.exe").getAbsolutePath(), "-I.", "--descriptor_set_out=" + set));
		for (String name : new String[] {"options", "Item", "Bag", "Color", "Plain"})
			protoc.add(name + ".proto");
		assertEquals(0, new ProcessBuilder(protoc).directory(LUA_PROTO.toFile()).inheritIO().start().waitFor());
		assertEquals(0, new ProcessBuilder("g++", "-c", "MsgIdManager.cpp", "-o", "MsgIdManager.o")
				.directory(out.toFile()).inheritIO().start().waitFor());

		// A set of several files: every file's types get their file, not only the last file's.
		GenMsg genMsg = new GenMsg(FRAGMENTS, out.toString());
		// Cleaning first makes the existence checks below depend on genEachMsgFile alone.
		genMsg.cleanMsgBeforeGen();
		genMsg.genEachMsgFile(set.toString());
		for (String name : new String[] {"Item", "Bag", "Color", "Plain"})
			assertTrue(name, Files.exists(LUA_PROTO.resolve(name + ".proto")));
	}

	@Test
	public void usageAndUnknownKey() throws Exception {
		// Two arguments instead of four print the usage line, spelled as the program prints it.
		assertTrue(run("server", FRAGMENTS).contains("useage: key, protoDir, targetDir, packageName"));
		// The unknown key is echoed right after the message.
		assertTrue(run("bogus", FRAGMENTS, outputDir("bogus").toString(), "package demo.msg;").contains("错误的key类型!bogus"));
	}
}
