/*
 * Checks the Seacher tool in two ways. One test runs it as a separate Java process over a
 * temporary client tree, then checks which images were kept, which were deleted and what the
 * report says. The other tests call its static helpers directly on small files. Seacher keeps its
 * results in static lists, so every test starts by emptying them.
 */
package com.ralvedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SeacherTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void clear()
	{
		// The lists are static and outlive each test in this JVM, so without this, fragments from
		// an earlier test would appear in the next one's assertions.
		Seacher.spliceList.clear();
		Seacher.spliceLuaList.clear();
		Seacher.bufferedReaderList.clear();
	}

	private File write(String path, String text) throws Exception
	{
		File f = new File(tmp.getRoot(), path);
		f.getParentFile().mkdirs();
		// Text is stored as GBK bytes rather than in the platform default encoding.
		Files.write(f.toPath(), text.getBytes("GBK"));
		return f;
	}

	@Test
	public void mainDeletesUnreferencedImagesAndWritesReport() throws Exception
	{
		write("client/csb/main.csd", "\"ui/bg/hero.jpg\"\n");
		write("client/data/conf.txt", "icon=shop_icon\n");
		File lua = write("client/script/ui/bag.lua", "for i=1,5 do\n  local p = \"ui/item/item_\"..i..\".png\"\n  local s = \"ui/skill/sk_\"..i..\".png\"\nend\n");
		// Each kept file has a reason. hero.jpg is quoted in the csd, shop_icon is named without
		// its extension in conf.txt, and item_3 and sk_3 match the loop prefixes in bag.lua. The
		// test also expects animation/run.png to stay although nothing references it.
		String[] kept = {"ui/bg/hero.jpg", "ui/item/shop_icon.png", "ui/item/item_3.png", "ui/skill/sk_3.png", "animation/run.png"};
		String[] deleted = {"ui/item/junk.png", "ui/bg/old.jpg"};
		for (String s : kept)
		{
			write("client/uires/" + s, "x");
		}
		for (String s : deleted)
		{
			write("client/uires/" + s, "x");
		}
		// An empty classes directory goes first on the child's classpath, and the report is then
		// read from client/tools/Seacher.txt.
		File classes = new File(tmp.getRoot(), "client/tools/classes");
		classes.mkdirs();
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dfile.encoding=UTF-8", "-cp",
				classes + File.pathSeparator + System.getProperty("java.class.path"), "com.ralvedex.Seacher")
				.inheritIO().start();
		assertEquals(0, p.waitFor());

		String report = new String(Files.readAllBytes(new File(tmp.getRoot(), "client/tools/Seacher.txt").toPath()), "UTF-8");
		for (String s : kept)
		{
			assertTrue(s, new File(tmp.getRoot(), "client/uires/" + s).exists());
		}
		for (String s : deleted)
		{
			File f = new File(tmp.getRoot(), "client/uires/" + s);
			assertFalse(s, f.exists());
			assertTrue(report, report.contains(f.getPath() + "  —— 删除文件"));
		}
		// The report must end with a heading and then the lua file that builds image names inside
		// a for loop.
		assertTrue(report, report.endsWith("以下的lua文件是在代码中使用了for循环加载了图片\n\n" + lua.getPath() + "\n"));
	}

	@Test
	public void luaLineGivesItsFragment() throws Exception
	{
		Seacher.readTxtFile(write("a.lua", "x = \"ui/item/item_\"..i..\".png\""), "\".png\"");
		Seacher.readTxtFile(write("b.lua", "x = \"icon_\"..i..\".png\""), "\".png\"");
		Seacher.readTxtFile(write("c.lua", "x = \"ui/\"..name..\".png\"\ny = \"hero_\"..i..\".png\""), "\".png\"");
		Seacher.readTxtFile(write("d.txt", "x = \"ui/item/bag_\"..i..\".png\""), "\".png\"");
		// Each .lua line gives the text after its last slash, so a.lua yields the separator plus
		// item_. c.lua gives only hero_, and d.txt gives nothing because it is not a .lua file.
		assertEquals(Arrays.asList(File.separator + "item_", "icon_", "hero_"), Seacher.spliceList);
	}

	@Test
	public void imageNameWithoutExtensionIsFoundInAnyLine() throws Exception
	{
		// Each inner list holds the lines of one file. The call returns 1 when the extensionless
		// name appears in any line, and 0 otherwise.
		Seacher.bufferedReaderList.add(new ArrayList<String>(Arrays.asList("a", "bg = \"ui/btn_ok.png\"")));
		assertEquals(1, Seacher.checkImgUsed("btn_ok"));
		assertEquals(0, Seacher.checkImgUsed("btn_cancel"));
	}
}
