package com.jalsator.diamant.parsers.speaker;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Root of the xml speaker file that the Biometric element of an application names:
 *
 * <pre>
 * &lt;speakers&gt;
 *   &lt;speaker speakerId="..."&gt;&lt;identifier&gt;...&lt;/identifier&gt;...&lt;/speaker&gt;
 * &lt;/speakers&gt;
 * </pre>
 */
@XmlRootElement(name = "speakers")
@XmlAccessorType(XmlAccessType.FIELD)
public class SpeakerIDListParser
{
	/**
	 * Each repeated <speaker> element adds one Speaker to this list.
	 */
	@XmlElement(name = "speaker")
	private List<Speaker> speakerList;

	/**
	 * A file without speaker elements gives an empty list, not null.
	 *
	 * @return List&lt;Speaker&gt;
	 */
	public List<Speaker> getSpeakerList()
	{
		if (speakerList == null)
		{
			speakerList = new ArrayList<Speaker>();
		}
		return this.speakerList;
	}
}
