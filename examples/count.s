# lc takes the label done before it is defined
	r2 lc done
loop:	r1 r1 inc ->out
	r3 r1 >>8 ?==0
	r0 r2 jmp
done:	r1 r1 r1 xor
