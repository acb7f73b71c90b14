/*
 * Assembles a line-based instruction text into 32-bit words by reading the same file twice. The
 * first pass records each line's leading label against the current address in label_lut. The
 * second pass resolves lc constants from that table and writes each word as binary digits to a
 * .mif memory image and to a .rmb file. The .mif file also gets hex addresses, a header and zero
 * fill. Mnemonics are looked up in per-enum tables whose values are enum ordinals, used directly
 * as field values. The two writers are static and are opened only by the second pass.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.EnumSet;
import java.util.HashMap;

public class Asm {
	static final String header = "DEPTH = 1024;                   -- The size of memory in words\n" + 
	"WIDTH = 32;                    -- The size of data in bits\n" + 
	"ADDRESS_RADIX = HEX;          -- The radix for address values\n" + 
	"DATA_RADIX = BIN;             -- The radix for data values\n" + 
	"CONTENT                       -- start of (address : data pairs)\n" + 
	"BEGIN\n\n";
	
	static final String footer = "\nEND;";
	
	/**
	 * The ordinal is the 3-bit func field, and the table keys are the constant names, so "xor"
	 * gives 6.
	 */
	enum Func { add, sub, inc, dec, and, or, xor;
		static HashMap<String,Integer> lut = new HashMap<>();
		static {for (Func f : EnumSet.allOf(Func.class)) lut.put(f.name(), f.ordinal());}
	}
	
	/**
	 * The ordinal is the 3-bit op field; fun has no label, so it never enters the table and is
	 * reached only as the default 0, while "->dm" gives 1.
	 */
	enum Op {fun, std("->dm"), sti("->im"), out("->out"), ldd("<-dm"), in("<-in"), jmp("jmp");
		String label;
		
		Op(String t) {label = t;}
		Op() {label = null;}
		
		static HashMap<String,Integer> lut = new HashMap<>();
		static{
			for(Op o:Op.values()) {
				if(o.label != null) {
					lut.put(o.label, o.ordinal());
				}
			}
		}
	};
	
	/**
	 * The ordinal is the 2-bit rotate field; nsh is the unlabelled default 0 and ">>8" gives 2.
	 */
	enum Rotate {nsh, rcy1(">>1"), rcy8(">>8"), rcy16(">>16");
		String label;
		
		Rotate(String t) {label = t;}
		Rotate() {label = null;}
		
		static HashMap<String,Integer> lut = new HashMap<>();
		static{
			for(Rotate r:Rotate.values()) {
				if(r.label != null) {
					lut.put(r.label, r.ordinal());
				}
			}
		}
	};
	
	/**
	 * The ordinal is the 2-bit skip field; nsk is the unlabelled default 0 and "?==0" gives 2.
	 */
	enum Skip {nsk,lez("?<0"),eqz("?==0"),inr("?in");
		String label;
		
		Skip(String t) {label = t;}
		Skip() {label = null;}
		
		static HashMap<String,Integer> lut = new HashMap<>();
		static{
			for(Skip s:Skip.values()) {
				if(s.label != null) {
					lut.put(s.label, s.ordinal());
				}
			}
		}
	};

	/**
	 * Static, so the labels filled in by the first pass are still present when the second pass
	 * resolves lc constants.
	 */
	static HashMap<String, Integer> label_lut = new HashMap<String,Integer>();

	static class LineParseException extends Exception {
		private static final long serialVersionUID = 1L;
	}

	/**
	 * Keeps only the low bits of the two's-complement value: (5,4) gives "0101", and (-1,3) gives
	 * "111" because toBinaryString(-1) is 32 ones.
	 */
	public static String toNBitBinaryString(int number, int bits) {
		String full = Integer.toBinaryString(number);

		if(full.length() > bits) {
			return full.substring(full.length()-bits, full.length());
		}

		String zeros = "";

		int zeropad = bits - full.length();

		while(zeropad-- > 0) {
			zeros += '0';
		}

		return zeros+full;
	}

	public static FileWriter mifoutfile;
	public static FileWriter rmboutfile;

	/**
	 * Both writers must be open, so this is only usable during the second pass.
	 */
	public static void writeNBitString(int number, int bits) throws IOException {
		String nbitstring = toNBitBinaryString(number, bits);
		mifoutfile.write(nbitstring);
		rmboutfile.write(nbitstring);
	}

	public static void doPass(String filename, boolean second) throws IOException, LineParseException {
		int addr = 0;
		int lineno = 0;
		String line = null;
		NumberFormat int_parser = NumberFormat.getIntegerInstance();
		
		BufferedReader in = new BufferedReader(new FileReader(filename));
		
		if (second) {
			// Only a dot in the file's own name starts its extension.
			int dot = filename.lastIndexOf(".");
			// "dir/prog.s" gives "dir/prog", while "my.dir/prog" keeps its whole name because its
			// dot lies before the separator.
			String basename = dot > filename.lastIndexOf(File.separatorChar) ? filename.substring(0,dot) : filename;
			mifoutfile = new FileWriter(basename + ".mif");
			rmboutfile = new FileWriter(basename + ".rmb");
			mifoutfile.write(header);
		}
		
		try {
		while ((line = in.readLine()) != null) {
			lineno++;
			if (line.startsWith("#")) continue; // Comment on entire line
			
			// tokens[0] is the label field, empty when the line starts with a separator, so
			// instruction tokens start at index 1; the -1 limit keeps trailing empty strings. For
			// example "loop: add r1 r2" gives loop, add, r1, r2.
			String[] tokens = line.split("(\\s|:|,)+",-1);
			int rw = 0;
			boolean lc = false;
			int ra = 0;
			int rb = 0;
			// An instruction that names no function encodes and; every other field defaults to
			// zero.
			int func = Func.and.ordinal();
			int rot = 0;
			int skip = 0;
			int op = 0;
			int c = 0;
			
			int reg = 0;
			boolean write_inst = false;
			
			// Each token is tried in a fixed order: function, rotate, skip, op, register, lc, then
			// lc constant.
			for(int i = 1; i < tokens.length; i++) {
				// Stop at first comment in the line
				if (tokens[i].startsWith("#")) break;

				Integer funcIndex = Func.lut.get(tokens[i]);

				if(funcIndex != null) {
					func = funcIndex;
					write_inst = true;
					continue;
				}

				Integer rotIndex = Rotate.lut.get(tokens[i]);

				if(rotIndex != null) {
					rot = rotIndex;
					write_inst = true;
					continue;
				}

				Integer skipIndex = Skip.lut.get(tokens[i]);

				if(skipIndex != null) {
					skip = skipIndex;
					write_inst = true;
					continue;
				}

				Integer opIndex = Op.lut.get(tokens[i]);

				if(opIndex != null) {
					op = opIndex;
					write_inst = true;
					continue;
				}

				// The token right after lc is its constant, even when a label starts with r.
				if(tokens[i].startsWith("r") && !tokens[i-1].equals("lc")) {
					write_inst = true;
					int regno;

					try {
						regno = int_parser.parse(tokens[i].substring(1)).intValue();
					} catch (ParseException e) {
						System.err.println("Excepted register number, got \""+tokens[i]+"\".");
						// bad register number
						throw new LineParseException();
					}

					// Each register also fills the following slots until they are given
					switch(reg) {
					// The cases fall through: a lone "r5" sets rw, ra and rb to 5; "r1 r2" gives
					// rw 1 and ra, rb 2; a fourth register throws.
					case 0:
						rw = regno;
					case 1:
						ra = regno;
					case 2:
						rb = regno;
						break;
					default:
						System.err.println("Too many registers specified.");
						// Too many registers on line
						throw new LineParseException();
					} 

					reg++;
					
					continue;
				}

				if(tokens[i].equals("lc")) {
					lc = true;
					write_inst = true;
					continue;
				}

				// Constant after lc: either a number or a label
				if(lc) {
					try {
						// A label not yet defined is not in label_lut on the first pass, so the
						// token drops through and the rest of the line is skipped. c is unused
						// there, since that pass only counts addresses.
						c = int_parser.parse(tokens[i]).intValue();
						continue;
					} catch (ParseException e) {
						Integer labelAddr = label_lut.get(tokens[i]);

						if (labelAddr != null) {
							c = labelAddr;
							continue;
						}
					}
				}
				
				if(tokens[i].equals("")) break; // empty token marks the end of the line

				if (second) {
					System.err.println("Unrecognised token \""+tokens[i]+"\".");
					throw new LineParseException();
				}
				
				// write_inst may already be set by earlier tokens, so such a line still advances
				// the address.
				break; // unknown tokens are ignored on the first pass
			}

			// First label on line is treated as labelled by this instruction
			if(!second && tokens[0].length()>0 && !tokens[0].contains("#")) {
				label_lut.put(tokens[0], addr);
			}

			if(write_inst) {
				if(second) {
					mifoutfile.write(Integer.toHexString(addr));
					mifoutfile.write(" : ");

					// The word is 7 bits rw plus a 1-bit lc flag, then either a 24-bit constant or
					// 7+7+3+2+2+3 field bits, giving the 32-bit width declared in the header.
					writeNBitString(rw,7);

					if(lc) {
						writeNBitString(1,1);
						writeNBitString(c, 24);
					} else {
						writeNBitString(0,1);
						writeNBitString(ra,7);
						writeNBitString(rb,7);
						writeNBitString(func,3);
						writeNBitString(rot,2);
						writeNBitString(skip,2);
						writeNBitString(op,3);
					}

					mifoutfile.write(";\n");

					rmboutfile.write("\n");
				}
				addr++; // address next instruction
			}
		}
		} catch (LineParseException e) {
			// The output writers are closed before rethrowing; the finally block closes the
			// reader.
			System.err.println("Error with instruction \""+line+"\" at line "+lineno+" (address "+addr+"). Didn't understand.");
			if (second) {
				mifoutfile.close();
				rmboutfile.close();
			}
			throw e;
		} finally {
			in.close();
		}
		
		if(second) {
			// Zero words fill the image up to the 1024-word depth from the header; past 1024
			// instructions no fill is written.
			for(;addr<1024;addr++) {
				mifoutfile.write(Integer.toHexString(addr));
				mifoutfile.write(" : ");

				writeNBitString(0,32);

				mifoutfile.write(";\n");

				rmboutfile.write("\n");
			}
			
			mifoutfile.write(footer);
			mifoutfile.close();
			rmboutfile.close();
		}
	}
	
	/**
	 * The label pass must finish first so that labels used before their definition resolve in the
	 * writing pass.
	 */
	public static void main(String args[]) throws IOException {
		try {
			doPass(args[0],false);
			doPass(args[0],true);
		} catch (LineParseException e) {
			System.out.println("Failure");
			return;
		}
		
		System.out.println("Success");
	}
}
