/*
 * Tracks one atom instance's progress through a bizflow run: how many inputs are expected and
 * received, how many outputs exist and have been handed on, and the BP stack that marks which
 * branch context the data belongs to. The shared counters set the call order: addInput raises
 * iProg until isIComplete holds, process sets oCoun from the atom's cardinality, and getNextOutput
 * advances oProg until isOComplete holds and releases the atom instance. Input atoms start already
 * fed. When no real document arrives, the token stays shallow, so process skips the atom and one
 * empty output is passed on. A lazily built BizFlowURI prefixes log lines and is set to null
 * whenever the stack changes.
 */
package com.sap.b1i.bizprocessor;

import com.sap.b1i.utilities.EncodingDeterminator;
import com.sap.b1i.utilities.PseudoGUID;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.logging.Level;

/*package*/ class AtomStatusToken {
	private String bizflow;
	private AtomDefn aboutAt = null;
	private volatile BizAtom atInst = null;
	private BizFlowURI bfu = null;
	private String toPath = "";
	private int toExit = -1;
	private int iCoun = 0;
	private int iProg = 0;
	private int oCoun = 0;
	private int oProg = 0;
	private boolean shallowFlag = true;
	private BPStack bpStack = new BPStack();
	private BPCompleted bpCompleted = null;
	private boolean complete = false;
  private BPLogger logger;
  private Canceller cancel;

  private static String crlf = System.getProperty("line.separator");
  private static DecimalFormat posFormat = new DecimalFormat( "0000");

	/**
	 * One emitted document with its stack, its position among the producer's outputs and the path
	 * ID it leaves by; addInput matches oPath against the receiver's inPaths.
	 */
	class AtomOutput {
		BizProcMessage data;
		BPStack bpStack;
		int pos;
		String oPath;
		AtomOutput( BizProcMessage data, BPStack bpStack, int pos, String oPath) {
			this.data = data;
			this.bpStack = bpStack;
			this.pos = pos;
			this.oPath = oPath;
		}

		String getText() {
			return "BP-Stack: "+bpStack.getAll()+" / Pos#: "+pos+" / oPath: "+oPath;
		}

		public String toString() { return getText(); }
	}

	/*package*/ AtomStatusToken( String bizflow, AtomDefn aboutAt, BizAtom atInst, Canceller cancel, boolean isProtected) 
	throws BizProcException {
		this.bizflow = bizflow;
		this.aboutAt = aboutAt;
		this.atInst = atInst;
		this.cancel = cancel;
    this.logger = new BPLogger( isProtected);
    setAboutAt();
  }

	/*package*/ AtomStatusToken( String bizflow, AtomDefn aboutAt, BizAtom atInst, Canceller cancel,  
	AtomStatusToken other) 
	throws BizProcException {
		this.bizflow = bizflow;
		this.aboutAt = aboutAt;
		this.atInst = atInst;
		this.cancel = cancel;
    this.logger = new BPLogger( other.logger.isProtected());
    // A clone rather than a shared reference, because addInput later unwinds and marks this stack
    // in place.
    this.bpStack = (BPStack)other.bpStack.clone();
    setAboutAt();
  }

  private void setAboutAt() throws BizProcException {
    if (aboutAt == null) {
      BizProcException ex = new BizProcException(111);
      ex.addInformation( "bizflow", bizflow);
      ex.addInformation( "atom", atInst.toString());
      throw ex;
    }
    if (atInst == null) {
      return;
    }
		// An input atom counts as already fed and processed: one input expected and received, one
		// output, routed to its first output path.
		if (atInst.getAtomType() == AtomDefn.INPUT) {
			shallowFlag = false;
			iCoun = 1;
			iProg = 1;
			oCoun = 1;
			toPath = aboutAt.getOutputID(0);
      toExit = 0;

			// Dig out the BPStack
			//             and make an origin
			//                 BFURI 
			InputAtom inp = (InputAtom)atInst;
      // A nested input atom takes over a clone of the stack it holds at position 0, so its
      // documents continue in that branch context.
      if (!inp.isOuterOne()) {
        BPStack toImport = inp.getBpStack(0);
        bpStack = (BPStack)toImport.clone();
        bfu = null;
      }
		}
		else if (atInst.getAtomType() == AtomDefn.OUTPUT) {
			toPath = "";
			toExit = 0;
		}
  }

	/*package*/ ASTKey getASTKey() {
		return new ASTKey(aboutAt.atomName, bpStack.getWorkRep());
	}

	/*package*/ String getBPString() { return bpStack.getWorkRep(); }
  
	/*package*/ BPStack getBPStack () { return bpStack; }

	/*package*/ String getBPStackPrint () { return bpStack.getPrintRep(); }

	/*package*/ AtomDefn getDefn() { return aboutAt; }

	/*package*/ int addInput(
		AtomOutput data, 
		BizStoreAccessor acc, 
		PlMsgDumper dumper,
		int maxDumpSize) 
		throws BizProcException {

		// Input atoms are primed in setAboutAt and never accept documents.
		if (atInst.getAtomType() == AtomDefn.INPUT) 
						throw new BizProcException( 112);
		bfu = null;
		// The first arrival fixes the expected count and adopts the sender's stack. Joins and
		// outputs get -1 because BPCompleted judges their completeness; for example, an xform with
		// two inPaths expects 2 and is complete once iProg reaches 2.
		if (iCoun == 0) {
			if (atInst.getAtomType() == AtomDefn.JOIN ||
				atInst.getAtomType() == AtomDefn.OUTPUT)
				iCoun = -1;
			else
				iCoun = aboutAt.getInputCount();
			atInst.setInputDocumentCount(iCoun);
			bpStack = (BPStack)data.bpStack.clone();
			bfu = null;
		}

		// Outputs file every document at position 0, whatever path it arrives on; every other type
		// must receive it on one of its declared inPaths.
		int destIndex = 0;
		if (atInst.getAtomType() != AtomDefn.OUTPUT) {
			destIndex = aboutAt.getInputPosByID(data.oPath);
			if (destIndex == -1) {
				BizProcException ex = new BizProcException( 113);
				ex.addInformation("at-def", aboutAt.toString());
				ex.addInformation("to-path", data.oPath);
				throw ex;
			}
		}

		String destSort;
		// Validate
		//        Re: Stack Constraint
		//       Set document sort to it
		if (atInst.getAtomType() == AtomDefn.JOIN ||
			atInst.getAtomType() == AtomDefn.OUTPUT ) 
		{
			boolean firstTime = false;
			destSort = data.bpStack.getWorkRep();
			if (bpCompleted == null) { 
				bpCompleted = new BPCompleted(); 
				firstTime = true;
			}
			log( Level.FINER, "050", data.bpStack, data.oPath);
			try { bpCompleted.considerStack(data.bpStack);} 
			catch (BizProcException ex) {
        ex.addInformation("bp-stack", data.bpStack.toString());
				throw ex;
			}
			if (firstTime) {
				bpStack.doUnwind();
				bfu = null;
				log( Level.FINER, "051", bpStack, data.oPath);
			}
		}
		else {
			// Other types sort by input position as a four-digit string, so 3 becomes "0003" and
			// string order follows numeric order. DecimalFormat is not thread-safe, hence the lock
			// on the shared instance. Every input must carry the stack adopted on first arrival.
			synchronized (posFormat) { destSort  = posFormat.format(destIndex); }
			if (! bpStack.equals(data.bpStack)) {
				BizProcException ex = new BizProcException( 114);
				ex.addInformation( "mc-oldst", bpStack.getAll());
				ex.addInformation( "mc-newst", data.bpStack.getAll());
				throw ex;
			}
		}

		// A missing document is only logged and not given to the atom, which leaves the token
		// shallow if no real document ever comes; outputs receive even null documents.
		if (data.data == null && atInst.getAtomType() != AtomDefn.OUTPUT) {
			log(Level.FINER, "055", destSort, data.oPath);
		} 
		else {
			log(Level.FINER, "052", destSort, data.oPath);
			if (isLoggable(Level.CONFIG) && data.data != null) {
				try {
					byte[] payload = data.data.getMSGPayload();
          if (isLoggable(Level.FINER)) {
            log( Level.FINER, "053", this, data.oPath);
          }
					log(Level.CONFIG, "040", ""+payload.length+" bytes" , data.oPath);
					// A maxDumpSize of 0 turns the dump off, a negative value dumps the whole
					// payload, and a positive value is in kilobytes, so 4 caps the dump at 4096
					// bytes and appends a note.
					if ( maxDumpSize != 0 ) {
						int dumpSize = -1;
						if (maxDumpSize > 0) dumpSize = maxDumpSize * 1024;
						String dump = null;
						EncodingDeterminator enc = 
							new EncodingDeterminator(payload);
						// When EncodingDeterminator recognises no encoding, the bytes are decoded
						// with the platform default charset.
						if (payload.length > dumpSize && dumpSize > 0) {
							if ( enc.isKnownEncoding( true) ) {
								dump = new String ( payload, 0, dumpSize, enc.getEncoding()); 
							}
							else {
								dump = new String ( payload, 0, dumpSize); 
							}
							dump = dump + " ...(constrained to "+maxDumpSize+ " kBytes)";
						}
						else
						if ( enc.isKnownEncoding( true) ) {
							dump = new String( payload, enc.getEncoding());
						}
						else { 
							dump = new String (payload); 
						}

						// Without a dumper, the text goes into the log itself; with one, the log
						// gets a generated message id and the flow URI, and the dumper receives
						// the text under that id.
						if (dumper == null) {
							log(Level.CONFIG, "054", dump, data.oPath);
						} else { 
							String msgId = PseudoGUID.getPseudoGUIDSequenceKey(); 
							String bfu = log(Level.CONFIG, "143", msgId, data.oPath);
							dumper.dump( dump, bfu, msgId, maxDumpSize);
						}
					}
				} catch (BMException e) {
					throw new BizProcException( e );
				} catch (UnsupportedEncodingException e) {
					throw new BizProcException( e.toString()); 
				}
			}
			atInst.addInput(data.data, destSort, acc);
			shallowFlag = false;
		}

		// An include atom marks its stack for unwinding and stores it against the sort key;
		// getNextOutput later reads a stack per output position from the atom.
		if (atInst.getAtomType() == AtomDefn.INCLUDE) {
			IncludeAtom inc = (IncludeAtom)atInst;
			log(Level.FINER, "056", bpStack, data.oPath);
			bpStack.setUnwind();
			bfu = null;
			if (data.data != null) {
				inc.addBpStack( bpStack, destSort);
				log(Level.FINER, "057", bpStack, data.oPath);
			}
		}
		
		// Outputs record each sender's own stack, not the token's unwound one.
		if (atInst.getAtomType() == AtomDefn.OUTPUT) {
			OutputAtom out = (OutputAtom)atInst;
			out.addBpStack( data.bpStack, destSort);
			log(Level.FINER, "058", data.bpStack, data.oPath);
		}

		// Empty arrivals are counted too, so input completeness does not depend on data.
		iProg++;
		return destIndex;
	}

    /*package*/void process(
		    BizProcessor bpc,
		    BizStoreAccessor acc,
		    BFProperties inProps,
		    BFProperties srcProps,
		    boolean outerOne,
        boolean doConvert,
        String jobID,
        PlMsgDumper dumper,
        int maxDumpSize,
        String initiator
        ) throws BizProcException
  {
		// Decide if I have to do it
		//      Or simply pass it on
		boolean mustProcess = true;
    int atType = atInst.getAtomType();
		// A shallow token got no real document, so the atom is skipped and oCoun becomes 1;
		// outputs always run.
		if (shallowFlag && atType != AtomDefn.OUTPUT) mustProcess = false;
		
		// Do the needful
    if (mustProcess) {
      log(Level.FINER, "059", this, null);
      try {
				// Timing is measured only when CONFIG is loggable.
				Date da = null;
				if (isLoggable(Level.CONFIG)) {
          da = new Date();
				}

        // Dispatches by type because each atom subclass needs different context; validate uses the
        // definition's first XPath.
        if (atInst.getAtomType() == AtomDefn.VALIDATE) {
          ((ValidateAtom)atInst).process(acc, aboutAt.xPaths[0], logger.isProtected());
        } 
        else if (atInst.getAtomType() == AtomDefn.INCLUDE)  {
          ((IncludeAtom)atInst).process(
            acc,
            bpc,
            cancel,
            inProps,
            doConvert,
            jobID,
            dumper,
            maxDumpSize,
            initiator
          );
        }
        else if (atInst.getAtomType() == AtomDefn.XFORM) {
            ((XformAtom)atInst).process(acc, inProps, logger.isProtected());
        }
        else if (atInst.getAtomType() == AtomDefn.PERSIST) {
            ((PersistAtom)atInst).process(acc, inProps, logger.isProtected(), initiator);
        }
        else if (atInst.getAtomType() == AtomDefn.CALL) {
            ((CallAtom)atInst).process(acc, 
							bpc,
							inProps, 
							srcProps, 
							jobID,
							logger.isProtected(), 
							initiator);
        }
        else if (atInst.getAtomType() == AtomDefn.OUTPUT) {
            ((OutputAtom)atInst).process(acc, inProps, outerOne, doConvert, logger.isProtected());
        }
        else {
          atInst.process(acc, logger.isProtected());
        }
				if (da != null) {
					Date curr = new Date();
					long  millis = curr.getTime() - da.getTime();
					log(Level.CONFIG, "133", ""+millis+" mSec",  null);
				}
        // Cancellation is checked only after the atom returns, so a running atom is not
        // interrupted.
        if (cancel.shouldCancel()) {
          throw new BizProcException( 115, true);
        }
      }
      catch (BizProcException ex) {
        // A failure releases the instance before rethrowing, so isOComplete then reports true.
        setOComplete();
        throw ex;
      }

			// The atom's cardinality decides how many outputs getNextOutput hands out.
			oCoun = atInst.getCardinality();
		}
    else {
      log(Level.FINER, "060", this, null);
			oCoun = 1;
		}
    log(Level.FINER, "061", ""+oCoun, null);
	}

	/*package*/ AtomOutput getNextOutput( BizStoreAccessor acc) 
		throws BizProcException {

		// Output atoms are terminal and produce nothing onward.
		if (atInst.getAtomType() == AtomDefn.OUTPUT) {
			throw new BizProcException( 116);
		}

		// No more outputs, unless it is a branch
		if (atInst.getAtomType() != AtomDefn.BRANCH) {
			// Non-branch types stop after oCoun outputs; a branch is instead bounded by its exit
			// count in isOComplete.
			if (oProg == oCoun) { return null; }
		}

		BizProcMessage ret = null;
		// A shallow token yields a null message, so the empty marker still travels on.
		if (!shallowFlag) {
			ret = atInst.getOutput(oProg, acc);
		}

		String oPath = "";
		if (aboutAt != null) { 
			// A branch emits one output per exit path, in order; every other type leaves by its
			// first output path.
			if (atInst.getAtomType() == AtomDefn.BRANCH) {
				oPath = aboutAt.getOutputID(oProg);
			}
			else {
				oPath = aboutAt.getOutputID(0);
			}
		}

		log(Level.FINER, "062", oPath, null);
		BPStack newBP;
		// Each output's stack is built from a clone. An include restores the stack stored for that
		// output, a branch marks it for unwinding, unbranch and include remove the mark, and a
		// split pushes position and count, so the second of three parts pushes (1, 3).
		if (atInst.getAtomType() == AtomDefn.INCLUDE && !shallowFlag) {
			IncludeAtom incAt = (IncludeAtom)atInst;
			BPStack incStack = incAt.getBpStack(oProg);
			newBP = (BPStack)incStack.clone();
		}
		else {
			newBP = (BPStack)bpStack.clone();
		}

		if (atInst.getAtomType() == AtomDefn.BRANCH) {
			newBP.setUnwind();
			log(Level.FINER, "063", newBP,  null);
		}
		if (atInst.getAtomType() == AtomDefn.UNBRANCH ||
												atInst.getAtomType() == AtomDefn.INCLUDE  ) {
			newBP.removeUnwind();
			log(Level.FINER, "064", newBP,  null);
		}
		if (atInst.getAtomType() == AtomDefn.SPLIT) {
			newBP.push(oProg, oCoun);
			log(Level.FINER, "065", newBP,  null);
		}
		
		// oProg is advanced first, so the returned output carries the zero-based position.
		oProg++;
		return new AtomOutput( ret, newBP, oProg-1, oPath);
	}

	/*package*/ String getToPath() {
		// An empty path is filled in from the output at the current progress; a branch always
		// moves to the exit that matches oProg.
		if (toPath.length() == 0) {
			if (aboutAt == null) { return ""; }
			toPath = aboutAt.getOutputID(oProg);
			toExit    = oProg;
		}
		else 
		if (atInst.getAtomType() == AtomDefn.BRANCH) {
			toPath = aboutAt.getOutputID(oProg);
			toExit    = oProg;
		}
		return toPath;
	}

	/*package*/ String getBfName() { return bizflow; }

	/*package*/ int getAtomType() { return  atInst.getAtomType(); } 

	/*package*/ String getAtomName() { 
		if (aboutAt == null) { return "";}
		return aboutAt.atomName; 
	}

	/*package*/ boolean isIComplete() {
		// Joins and outputs defer to BPCompleted, and an unbranch compares arrivals with its
		// declared inputs. Other types compare with iCoun, so before any input both values are 0
		// and the check holds.
		if (atInst.getAtomType() == AtomDefn.JOIN ||
			atInst.getAtomType() == AtomDefn.OUTPUT) 
		{
			if (bpCompleted == null) {
				return false;
			}
			else {
				return bpCompleted.isComplete();
			}
		}
		else 
		if (atInst.getAtomType() == AtomDefn.UNBRANCH) {
			int inputs = aboutAt.getInputCount();
			return (inputs == iProg);
		}
		else
			return (iCoun == iProg);
	}

	/*package*/ boolean isOComplete() {
		// Completion is sticky: the instance is released and dropped once, and later calls return
		// true without touching it. A branch finishes after one output per exit, others after
		// oCoun outputs.
		if (complete) return true;
		if (atInst.getAtomType() == AtomDefn.BRANCH) {
			int exits = aboutAt.getOutputCount();
			if (exits == oProg) complete = true;
		}
		else {
			if (oCoun == oProg) complete = true;
		}
		if (complete) {
			atInst.releaseItem();
			atInst = null;
		}
		return complete;
	}

	/*package*/ void setOComplete() {
		// The early return keeps the instance from being released twice.
		if (complete) return;
		atInst.releaseItem();
    atInst = null;
    complete = true;
  }

	/*package*/ BizAtom getInstance() { return atInst; }

	/*package*/ boolean isShallow() { return shallowFlag; }

	/*package*/ String atAGlance() {
    // Summary used by toString, so log calls that pass this token show its counters and stack; it
    // copes with a released instance.
    return "bizflow: "         + bizflow   + crlf + 
           "atom: "            + (atInst == null?"<null>":atInst.toString())   + crlf + 
           "BP-Stack: "        + bpStack.toString() + crlf + 
           "Curr.Card.#: "     + oProg                             + crlf +
           "Max.Card: "        + oCoun                             + crlf +
           "out#: "            + toExit                            + crlf +
           "toPath: "          + toPath                            + crlf +
           (shallowFlag ? "shallow" : "data");
  }

  public String toString() { return atAGlance(); }

  private boolean isLoggable( Level level) {
    return logger.isLoggable( level);
  }

  // Returns the flow URI used as location prefix,
  // or an empty string if the level is not loggable.
  private String log( Level level, String key, Object param, String atPath) {
    if (!logger.isLoggable(level)) return "";

    // The URI captures the stack and path at first use, which is why every stack change sets bfu
    // to null; the path of the first message after that is the one kept.
    if (bfu == null) {
      if (atPath == null) { atPath = ""; }
      bfu = new BizFlowURI( bizflow, 
                            aboutAt.atomName,
                            atPath,
                            bpStack.toString(),
                            aboutAt.atomType);
    }

    String msg = bfu.prependLocationInfo( param.toString());
    logger.log( level, key, msg);

    return bfu.toString();
  }

  /*package*/ void reset() {
		// Output instances are dropped without releaseItem; every other type is released first.
		if (atInst != null) {
			if (atInst.getAtomType() != AtomDefn.OUTPUT) {
				atInst.releaseItem();
			}
			atInst = null;
		}
	}

	/**
	 * Runs reset when the token is garbage-collected.
	 */
	public void finalize() { reset(); }
}
