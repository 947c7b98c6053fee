package net.bribetra.smartmallmobile.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;

import net.bribetra.smartmallmobile.config.Config;
import net.bribetra.smartmallmobile.data.json.JsonData;
import net.bribetra.smartmallmobile.data.json.JsonElement;
import net.bribetra.smartmallmobile.data.json.JsonGenerator;
import net.bribetra.smartmallmobile.data.json.JsonParser;
import net.bribetra.smartmallmobile.data.xml.XmlElement;
import net.bribetra.smartmallmobile.data.xml.XmlParser;
import net.bribetra.smartmallmobile.entity.RemoteDevice;
import net.bribetra.smartmallmobile.entity.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The JSON and XML reading the requests and pages rest on, and the JSON the app posts. */
@RunWith(RobolectricTestRunner.class)
public class DataReadingTest {

	@Test
	public void jsonReading() {
		JsonData d = JsonParser.getInstance().readJsonByString("{\"Code\":\"100\",\"Price\":12.5,\"Count\":3,"
				+ "\"Has\":true,\"Gone\":null,\"MallInfo\":{\"City\":\"上海\"},\"Rows\":[{\"ID\":\"1\"},{\"ID\":\"2\"}]}");
		assertNull(d.get("Missing"));
		assertNull(d.get("MallInfo").get("Missing"));
		assertEquals("100", d.get("Code").getValue());
		assertEquals("12.5", d.get("Price").getValue());
		assertEquals("3", d.get("Count").getValue());
		assertEquals("true", d.get("Has").getValue());
		assertNull(d.get("Gone").getValue());
		assertEquals("上海", d.get("MallInfo").get("City").getValue());
		List<JsonElement> rows = d.getArray("Rows");
		assertEquals(2, rows.size());
		assertEquals("2", rows.get(1).get("ID").getValue());
		assertNull(d.getArray("Code"));
		assertNull(JsonParser.getInstance().readJsonByString("<html><h1>404 Not Found</h1></html>"));
		assertNull(JsonParser.getInstance().readJsonByString(""));
	}

	@Test
	public void jsonGeneratorWritesPublicFieldsNestedWithoutNulls() {
		User user = new User();
		user.userName = "demo";
		user.password = "123456";
		JsonData u = JsonParser.getInstance().readJsonByString(JsonGenerator.getInstance().generateEntityJson(user));
		assertEquals("demo", u.get("userName").getValue());
		assertEquals("123456", u.get("password").getValue());
		assertNull(u.get("sessionKey"));
		assertNull(u.get("serialVersionUID"));

		RemoteDevice device = new RemoteDevice();
		device.remoteDevice = new Config.Phone();
		JsonData r = JsonParser.getInstance().readJsonByString(JsonGenerator.getInstance().generateEntityJson(device));
		assertEquals("", r.get("remoteDevice").get("MAC").getValue());
	}

	@Test
	public void xmlReadingOfMembershipRules() {
		String xml = "<MemberShipRules>\n <Paragraph><HeadLine>会员办理</HeadLine>\n"
				+ "  <Sections><section>凭小票办理</section> <section>仅限本人</section></Sections></Paragraph>\n"
				+ " <Paragraph><HeadLine>积分规则</HeadLine><Sections><section>1元1分</section></Sections></Paragraph>\n"
				+ "</MemberShipRules>";
		XmlElement rules = XmlParser.getInstance().readXmlByString(xml).get("MemberShipRules").get(0);
		List<XmlElement> paragraphs = rules.get("Paragraph");
		assertEquals(2, paragraphs.size());
		assertEquals("会员办理", paragraphs.get(0).get("HeadLine").get(0).getValue());
		List<XmlElement> sections = paragraphs.get(0).get("Sections.section");
		assertEquals(2, sections.size());
		assertEquals("凭小票办理", sections.get(0).getValue());
		assertEquals("仅限本人", sections.get(1).getValue());
		assertEquals("1元1分", paragraphs.get(1).get("Sections.section").get(0).getValue());
		assertEquals(3, rules.get("Paragraph.Sections.section").size());
		assertEquals(0, rules.get("section").size());
		assertNull(XmlParser.getInstance().readXmlByString("<MemberShipRules><Paragraph>"));
	}
}
