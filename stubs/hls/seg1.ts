media segment 1
