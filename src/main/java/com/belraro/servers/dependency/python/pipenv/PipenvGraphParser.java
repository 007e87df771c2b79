package com.belraro.servers.dependency.python.pipenv;

import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.common.system.LineGobbler;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class parses the output of a pipenv graph command and allocate all the dependencies in memory
 * 
 * This is an example of a pipenv graph output:
 * <pre>
 requests==2.20.0
------------------------------------------------------------------------------------------------------------------------------------------------
  - certifi [required: >=2017.4.17, installed: 2019.3.9]
  - chardet [required: >=3.0.2,<3.1.0, installed: 3.0.4]
  - idna [required: >=2.5,<2.7, installed: 2.6]
  - urllib3 [required: >=1.21.1,<1.25, installed: 1.24.3]
------------------------------------------------------------------------------------------------------------------------------------------------
numpy==1.15.4
------------------------------------------------------------------------------------------------------------------------------------------------
Pinned==0.1.0
------------------------------------------------------------------------------------------------------------------------------------------------
pandas==0.23.4
------------------------------------------------------------------------------------------------------------------------------------------------
pytz==2017.3
------------------------------------------------------------------------------------------------------------------------------------------------
python==3.8.1
------------------------------------------------------------------------------------------------------------------------------------------------
requests-oauthlib==1.2.0
------------------------------------------------------------------------------------------------------------------------------------------------
 * </pre>
 */
@NotThreadSafe
public class PipenvGraphParser {
	
	private static final Logger log = LoggerFactory.getLogger(PipenvGraphParser.class);
	
	private BareDependency.Scope scope;
	private Set<BareDependency> roots;
	private int level = 0;
	/**
	 * Counts every dependency created, roots included.
	 */
	private int count = 0;
	private BareDependency last = null;
	/**
	 * The top is the parent for lines at the current level. It is emptied on every root line.
	 */
	private Deque<BareDependency> stack = new ArrayDeque<>();
	
	protected static final Pattern ROOT_PATTERN = Pattern.compile("(.*)==(.*)");
	/**
	 * For "  - urllib3 [required: >=1.21.1,<1.25, installed: 1.24.3]", group 1 is the two-space
	 * indent, group 2 is "urllib3 " before trimming and group 3 is " 1.24.3".
	 */
	protected static final Pattern DEPE_PATTERN = Pattern.compile("( +)- +(.*)\\[.*installed:(.*)]");

	
	public PipenvGraphParser(BareDependency.Scope scope) {
		super();
		this.roots = new HashSet<>();
		this.scope = scope;
	}


	/**
	 * Return the current set of root dependencies processed
	 * 
	 * @return a set of root dependencies
	 */
	public Set<BareDependency> getDependencies() {
		return roots;
	}


	/**
	 * Return the number of full dependencies counted
	 * 
	 * @return
	 */
	public int count() {
		return count;
	}


	public void ingest(String line) {
		log.debug("line=[{}]", line);
		
		// Inner lines are tried first because a line such as "  - x [required: ==1.0, installed:
		// 1.0]" also matches ROOT_PATTERN through find.
		if (matchInnerDependency(line)) {
			return;
		}
		
		if (matchRootDependency(line)) {
			return;
		}

		log.debug("Unable to ingest line: [{}]", line);
	}

	
	private boolean matchRootDependency(String line) {
		Matcher matcher = ROOT_PATTERN.matcher(line);
		if (matcher.find() && matcher.groupCount() == 2) {
			String name = matcher.group(1);
			String version = matcher.group(2);
			
			log.debug("Matched root dependency {}@{}", name, version);
			
			BareDependency parent = newBareDependency(name, version);

			roots.add(parent);
			
			stack.clear();

			last = parent;
			level = 0;
			
			return true;
		}
		
		return false;
		
	}

	
	/**
	 * Expects a root line to have been ingested earlier, since that sets last and empties the
	 * stack before the first child is attached.
	 */
	private boolean matchInnerDependency(String line) {
		Matcher matcher = DEPE_PATTERN.matcher(line);
		if (matcher.find() && matcher.groupCount() == 3) {
			// Two spaces of indent per level, so "  - certifi" is level 1 under its root.
			int newLevel = matcher.group(1).length() / 2;
			String name = matcher.group(2).trim();
			String version = matcher.group(3).trim();
			
			log.debug("Matched inner dependency {}@{} depth={}", name, version, newLevel);
			
			// are we deeper?
			if (newLevel > level) {
				// it means we found a deeper level -- hence we should remember the
				// last appended package as old parent
				level = newLevel;
				stack.push(last);
			}
			
			// are we shallower?
			if (newLevel < level) {
				// we going back on a higher level
				while (level > newLevel) {
					// One parent is popped per level climbed, so a line two levels shallower pops
					// twice.
					stack.pop();
					level--;
				}
				
				level = newLevel;
			}
			
			last = newBareDependency(name, version);
			stack.peek().addDependency(last);
			
			return true;
		}
		return false;
	}

	
	private BareDependency newBareDependency(String name, String version) {
		count++;
		return new BareDependency(name, version, this.scope);
	}

	
	public LineGobbler gobbler() {
		return new LineGobbler() {

			@Override
			public void process(String type, String line) {
				// Lines from the output and error streams are ingested alike, since type is
				// ignored.
				PipenvGraphParser.this.ingest(line);
			}
			
		};
	}
	
}
