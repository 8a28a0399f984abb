media segment 2
